/*
 * Popup callback that, on open, builds a DownloadTask from the game's JSON and queues it with the
 * activity; closing does nothing.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.widget.Toast;

import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.download.DownloadTaskFactory;
import cn.fendedex.gameclient.ui.PopupCallback;

import org.json.JSONException;
import org.json.JSONObject;

class StartDownloadTask implements PopupCallback {
    final GameDetailPopup owner;
    private final JSONObject taskJson;

    StartDownloadTask(GameDetailPopup owner, JSONObject taskJson) {
        this.owner = owner;
        this.taskJson = taskJson;
    }

    @Override
    public void onOpen() {
        try {
            DownloadTask dt = DownloadTaskFactory.createDownloadTaskFromGameJson(owner.application, taskJson);//创建下载任务
            // A null task from the factory is dropped with no toast.
            if (null != dt) {
                owner.activity.addDownloadTask(dt);//添加到下载任务队列
            }
        } catch (JSONException e) {
            // Only JSON errors show the failure toast; other exceptions are not caught here.
            Toast.makeText(owner.application, "启动下载任务失败.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {
    }
}
