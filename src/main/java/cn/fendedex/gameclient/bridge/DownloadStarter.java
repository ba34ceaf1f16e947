package cn.fendedex.gameclient.bridge;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadService;

class DownloadStarter implements ResultCallback {
    private final String url;
    private final int taskId;

    DownloadStarter(String url, int taskId) {
        this.url = url;
        this.taskId = taskId;
    }

    @Override
    public void onResult(Object result) {
        ((DownloadService) result).resumeTask(url, taskId, false);
    }
}
