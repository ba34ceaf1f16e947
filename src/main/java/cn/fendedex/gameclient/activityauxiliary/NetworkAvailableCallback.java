/*
 * Applied by WebViewManager.forEachWebView to each web view; it passes the flag from
 * setNetworkAvailable on to WebView.setNetworkAvailable, so pages see the online state change.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.webkit.WebView;

import cn.fendedex.gameclient.webview.WebViewCallback;

class NetworkAvailableCallback implements WebViewCallback {
    final HomePageController controller;
    private final boolean enabled;

    NetworkAvailableCallback(HomePageController controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public void onWebViewReady(WebView web) {
        web.setNetworkAvailable(enabled);
    }
}
