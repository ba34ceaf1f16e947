package cn.fendedex.gameclient;

import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every URL it was asked to load: the pages and the javascript:
 * calls that native code makes into them.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	final List<String> urls = new CopyOnWriteArrayList<String>();

	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		urls.add(url);
		// As in a real WebView, a script runs in the page and leaves its URL as it was.
		if (!url.startsWith("javascript:"))
			super.loadUrl(url, additionalHttpHeaders);
	}

	static List<String> urls(WebView webView) {
		return ((RecordingWebView) Shadow.extract(webView)).urls;
	}
}
