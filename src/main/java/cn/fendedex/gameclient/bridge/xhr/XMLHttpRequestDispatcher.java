package cn.fendedex.gameclient.bridge.xhr;

import android.webkit.WebView;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of the pages' XMLHttpRequest (class "XMLHttpRequest" of JsBridgeDispatcher): a
 * page opens a request by its id, sets headers, sends and aborts it. Answers go back to the page
 * through XMLHttpRequest.setProperties.
 */
public class XMLHttpRequestDispatcher {
	/** Open requests by id. */
	private static final Map requests = new Hashtable();
	/** Requests still waiting for their answer, by cache key (their URL). */
	private static final Map requestCache = new Hashtable();

	/** args: id, method, url and optional userAgent, referer, cookie. */
	public static void open(WebView webView, JSONObject args) {
		try {
			String url = args.getString("url");
			XhrRequest request = new XhrRequest(args.getInt("id"), url);
			request.prepare(webView, args.getString("method"), url, args.optString("userAgent", null),
					args.optString("referer", null), args.optString("cookie", null));
			requests.put(request.requestId, request);
			requestCache.put(url, request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** args: id, name, value. */
	public static void setRequestHeader(WebView webView, JSONObject args) {
		try {
			XhrRequest request = (XhrRequest) requests.get(args.getInt("id"));
			if (request != null)
				request.setHeader(args.getString("name"), args.getString("value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** args: id and, for a POST, data (the form body). */
	public static void send(WebView webView, JSONObject args) {
		try {
			XhrRequest request = (XhrRequest) requests.get(args.getInt("id"));
			if (request == null)
				return;
			if (args.has("data"))
				request.executePost(webView, args.getString("data"));
			else
				request.execute(webView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** args: id. */
	public static void abort(WebView webView, JSONObject args) {
		try {
			XhrRequest request = (XhrRequest) requests.get(args.getInt("id"));
			if (request != null) {
				request.abort();
				freeXMLHttpRequestObject(request.requestId);
				removeRequestCache(request.cacheKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static void freeXMLHttpRequestObject(int id) {
		requests.remove(id);
	}

	static void removeRequestCache(String cacheKey) {
		if (cacheKey != null)
			requestCache.remove(cacheKey);
	}
}
