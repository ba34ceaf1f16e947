/*
 * Pauses a download once the download service becomes ready. stopDownloadTask queues it when the
 * service is not yet bound.
 */
package cn.fendedex.gameclient.bridge;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadService;

class StopDownloadCallback implements ResultCallback {

    private final String pkgName;
    private final int versionCode;

    StopDownloadCallback(String pkgName, int versionCode) {
        this.pkgName = pkgName;
        this.versionCode = versionCode;
    }

    /**
     * The result object must be the DownloadService; anything else throws ClassCastException.
     */
    public void onResult(Object obj) {
        ((DownloadService) obj).pauseTask(pkgName, versionCode, false);
    }
}
