/*
 * Web view callback for a removed package that has no stored download task; it reports the package
 * with version -1 and state code "0".
 */
package cn.fendedex.gameclient;

import android.webkit.WebView;

import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.webview.WebViewCallback;

class PackageRemovedNoInfoNotifier implements WebViewCallback {
    final PackageChangeReceiver outer;
    private final String packageName;

    PackageRemovedNoInfoNotifier(PackageChangeReceiver receiver, String packageName) {
        this.outer = receiver;
        this.packageName = packageName;
    }

    public void onWebViewReady(WebView webview) {
        JsBridgeDispatcher.notifyDownloadStateChange(webview, packageName, -1, "0");
    }
}
