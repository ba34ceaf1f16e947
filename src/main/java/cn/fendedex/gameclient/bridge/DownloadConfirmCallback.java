/*
 * Acts on the user's answer to the mobile-data download prompt. On confirmation it builds a
 * download task, either from the nested "jsonObj" game JSON or from the request itself, queues it
 * on the home activity, and then fires the JavaScript callback. Declining does nothing, so
 * JavaScript gets no callback in that case.
 */
package cn.fendedex.gameclient.bridge;

import android.webkit.WebView;
import android.widget.Toast;

import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.download.DownloadTaskFactory;
import cn.fendedex.gameclient.ui.PopupCallback;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadConfirmCallback implements PopupCallback {

    private final JSONObject request;
    private final WebView webView;

    DownloadConfirmCallback(JSONObject request, WebView webView) {
        this.request = request;
        this.webView = webView;
    }

    public void onOpen() {
        try {
            DownloadTask downloadtask = null;
            if (this.request.has("jsonObj")) {
                JSONObject jo = request.getJSONObject("jsonObj");
                downloadtask = DownloadTaskFactory.createDownloadTaskFromGameJson(FendeDexClientJSBridge.homeActivity, jo);
            } else {
                downloadtask = DownloadTaskFactory.createDownloadTaskFromJson(FendeDexClientJSBridge.homeActivity, request);
            }
            // When the factory returns null, no task is added and no callback is sent.
            if (downloadtask != null) {
                FendeDexClientJSBridge.homeActivity.addDownloadTask(downloadtask);
                JsBridgeDispatcher.sendCallback(webView, request.getString("callbackId"));
            }
        } catch (JSONException e) {
            // On malformed JSON the user sees a short failure toast instead of a callback.
            Toast.makeText(FendeDexClientJSBridge.homeActivity, "启动下载任务失败.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void onClose() {
    }
}
