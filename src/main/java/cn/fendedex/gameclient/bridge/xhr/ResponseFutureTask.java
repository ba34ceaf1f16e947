/*
 * Wraps a request task so that, when it finishes, its XhrResult is sent to the page and the
 * request's bookkeeping is cleared whatever the outcome.
 */
package cn.fendedex.gameclient.bridge.xhr;

import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

class ResponseFutureTask extends FutureTask {
    final XhrRequest owner;
    private final WebView webView;

    ResponseFutureTask(XhrRequest owner, Callable callable, WebView webView) {
        super(callable);
        this.owner = owner;
        this.webView = webView;
    }

    /**
     * FutureTask calls done after the callable returns, throws or is cancelled; in the last two
     * cases get() throws and only the finally block does work.
     */
    @Override
    protected void done() {
        try {
            XhrResult result = (XhrResult) this.get();
            if (result != null) {
                JSONObject properties = new JSONObject();
                properties.put("id", owner.requestId);
                properties.put("readyState", result.readyState);
                properties.put("status", result.status);
                properties.put("statusText", result.statusText);
                properties.put("responseText", result.responseText);
                owner.dispatchProperties(webView, properties.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Setting readyState to 4 makes later abort calls no-ops, before the request id and
            // its cache entry are released.
            owner.readyState = 4;
            XMLHttpRequestDispatcher.freeXMLHttpRequestObject(owner.requestId);
            XMLHttpRequestDispatcher.removeRequestCache(owner.cacheKey);
        }
    }
}
