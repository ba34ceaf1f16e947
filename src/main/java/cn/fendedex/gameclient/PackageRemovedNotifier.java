/*
 * Web view callback that reports a removed package with the stored task's version code and state
 * code "5". PackageChangeReceiver uses it only when that task has state 3.
 */
package cn.fendedex.gameclient;

import android.webkit.WebView;

import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.webview.WebViewCallback;

class PackageRemovedNotifier implements WebViewCallback {
    final PackageChangeReceiver outer;
    private final String packageName;
    private final int versionCode;

    PackageRemovedNotifier(PackageChangeReceiver receiver, String packageName, int versionCode) {
        this.outer = receiver;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    public void onWebViewReady(WebView webview) {
        JsBridgeDispatcher.notifyDownloadStateChange(webview, packageName, versionCode, "5");
    }
}
