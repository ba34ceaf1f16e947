/*
 * Receives the DownloadService once it is available and registers the DownloadPanel as its
 * listener; a result of any other type throws ClassCastException.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ResultCallback;
import cn.fendedex.gameclient.service.DownloadService;

class BindServiceAction implements ResultCallback {
    final DownloadPanel owner;

    BindServiceAction(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object result) {
        DownloadService service = (DownloadService) result;
        service.addListener(owner);
    }
}
