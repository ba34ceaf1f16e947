/*
 * Popup callback that resumes a row's download, found by its package name and version code, when
 * the popup opens; closing does nothing.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.ui.PopupCallback;

class ResumeTaskCallback implements PopupCallback {
    final DownloadPanel owner;
    private final ItemHolder item;

    ResumeTaskCallback(DownloadPanel owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onOpen() {
        owner.downloadService.resumeTask(item.downloadTask.pkgName, item.downloadTask.versionCode, true);
    }

    @Override
    public void onClose() {
    }
}
