/*
 * Visitor that WebViewManager.forEachWebView calls once for each managed WebView.
 */
package cn.fendedex.gameclient.webview;

import android.webkit.WebView;

public interface WebViewCallback {

    public void onWebViewReady(WebView webView);
}
