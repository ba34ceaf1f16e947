/*
 * Hands the row's own task object to the service's cancelTask, rather than a package name and
 * version. owner.downloadService is read when run executes, not when the task is built.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

/**
 * Cancels the item's task. downloadService must already be set.
 */
class CancelItemTask implements Runnable {
    final DownloadPanel owner;
    private final ItemHolder item;

    CancelItemTask(DownloadPanel owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.downloadService.cancelTask(item.downloadTask);
    }
}
