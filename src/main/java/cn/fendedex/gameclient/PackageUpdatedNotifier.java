/*
 * Web view callback that reports a package upgraded over an earlier version. It sends the version
 * returned by the download controller and state code "6".
 */
package cn.fendedex.gameclient;

import android.webkit.WebView;

import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.webview.WebViewCallback;

class PackageUpdatedNotifier implements WebViewCallback {
    final PackageChangeReceiver outer;
    private final String packageName;
    private final int pendingVersion;

    PackageUpdatedNotifier(PackageChangeReceiver receiver, String packageName, int pendingVersion) {
        this.outer = receiver;
        this.packageName = packageName;
        this.pendingVersion = pendingVersion;
    }

    public void onWebViewReady(WebView webview) {
        JsBridgeDispatcher.notifyDownloadStateChange(webview, packageName, pendingVersion, "6");
    }
}
