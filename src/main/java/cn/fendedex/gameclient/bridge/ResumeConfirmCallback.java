/*
 * Callback for a popup opened on behalf of a page request. Opening starts the download described
 * by the request JSON and then answers the page with the request's callbackId. Closing does
 * nothing.
 */
package cn.fendedex.gameclient.bridge;

import android.webkit.WebView;
import android.widget.Toast;

import cn.fendedex.gameclient.ui.PopupCallback;

import org.json.JSONException;
import org.json.JSONObject;

class ResumeConfirmCallback implements PopupCallback {
    private final JSONObject request;
    private final WebView webView;

    ResumeConfirmCallback(JSONObject request, WebView webView) {
        this.request = request;
        this.webView = webView;
    }

    @Override
    public void onOpen() {
        try {
            FendeDexClientJSBridge.startDownloadFromJson(request);
            // This line runs only after the download call returns without a JSONException. A
            // missing callbackId still lands in the catch, so the failure toast can show after a
            // download has begun.
            JsBridgeDispatcher.sendCallback(webView, request.getString("callbackId"));
        } catch (JSONException e) {
            Toast.makeText(FendeDexClientJSBridge.homeActivity, "启动下载任务失败.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {

    }
}
