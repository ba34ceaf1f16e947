/*
 * WebView callback that passes a captured network flag to WebView.setNetworkAvailable once the
 * view is ready, so page scripts see that online state.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.webkit.WebView;

import cn.fendedex.gameclient.webview.WebViewCallback;

class NetworkAvailabilityUpdate implements WebViewCallback {
    final GameDetailPopup owner;
    private final boolean networkAvailable;

    NetworkAvailabilityUpdate(GameDetailPopup owner, boolean networkAvailable) {
        this.owner = owner;
        this.networkAvailable = networkAvailable;
    }

    @Override
    public void onWebViewReady(WebView view) {
        view.setNetworkAvailable(networkAvailable);
    }
}
