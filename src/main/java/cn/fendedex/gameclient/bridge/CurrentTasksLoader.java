/*
 * Runs on a background executor and answers a JavaScript request with the current download
 * progress JSON. If the download service is not yet available, it sends an empty object instead.
 * The reply goes to the request's "callbackId". Any failure, including a missing callbackId, is
 * only printed, and no callback is sent.
 */
package cn.fendedex.gameclient.bridge;

import android.webkit.WebView;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.service.DownloadService;

import org.json.JSONObject;

class CurrentTasksLoader implements Runnable {

    private final WebView webView;
    private final JSONObject request;

    CurrentTasksLoader(WebView webView, JSONObject request) {
        this.webView = webView;
        this.request = request;
    }

    public void run() {
        DownloadService downloadservice = FendeDexClientApplication.getInstance().getDownloadService();
        try {
            JSONObject jobj = downloadservice != null ? downloadservice.getProgressJson() : new JSONObject("{}");
            JsBridgeDispatcher.sendCallbackJson(webView, request.getString("callbackId"), jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
