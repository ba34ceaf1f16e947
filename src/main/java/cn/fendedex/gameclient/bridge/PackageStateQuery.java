/*
 * Runs on a background executor and answers a JavaScript request for a package's state. It parses
 * "pkgName" and "versionCode", computes the state with getPackageStateImpl, and sends {"state":
 * ...} to the request's "callbackId". A stopped download also carries "cursize", the stored
 * downloaded byte count. Any failure is printed, and no callback is sent.
 */
package cn.fendedex.gameclient.bridge;

import android.webkit.WebView;

import cn.fendedex.gameclient.FendeDexClientApplication;

import org.json.JSONObject;

class PackageStateQuery implements Runnable {

    private final JSONObject request;
    private final WebView webView;

    PackageStateQuery(JSONObject request, WebView webView) {
        this.request = request;
        this.webView = webView;
    }

    public void run() {
        FendeDexClientApplication app = FendeDexClientApplication.getInstance();
        try {
            String packageName = request.getString("pkgName");
            int versionCode = Integer.parseInt(request.getString("versionCode"));
            String state = FendeDexClientJSBridge.getPackageStateImpl(app, packageName, versionCode);
            JSONObject result = new JSONObject();
            result.put("state", state);
            if (FendeDexClientJSBridge.PKG_STATE_DOWNLOAD_STOPPED.equals(state)) {
                String downloadedLength = FendeDexClientJSBridge.getPackageDownloadLen(app, packageName, versionCode);
                result.put("cursize", downloadedLength);
            }
            JsBridgeDispatcher.sendCallbackJson(webView, request.getString("callbackId"), result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
