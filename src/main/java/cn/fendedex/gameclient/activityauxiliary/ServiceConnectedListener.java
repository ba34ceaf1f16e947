/*
 * Receives the connected DownloadService, stores it in the panel and only then builds the list, so
 * initListView can read owner.downloadService.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadService;

class ServiceConnectedListener implements ResultCallback {
    final DownloadPanel owner;

    ServiceConnectedListener(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object o) {
        owner.downloadService = (DownloadService) o;
        owner.initListView();
    }
}
