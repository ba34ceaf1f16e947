/*
 * Runs for one row when a download reports its file length; only a task in state 1 afterward, on a
 * visible row, gets ShowDownloadingAction posted.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

/**
 * Stores the reported length in the task, and turns state 0 into state 1.
 */
class TotalKnownStep implements ItemBinder {
    final DownloadPanel owner;
    private final long fileLength;

    TotalKnownStep(DownloadPanel owner, long fileLength) {
        this.owner = owner;
        this.fileLength = fileLength;
    }

    @Override
    public void bindItem(ItemHolder item, int position) {
        if (item.downloadTask.state == 0) {
            item.downloadTask.state = 1;
        }
        item.downloadTask.fileLength = fileLength;
        // For example, a task in state 2 gets the new length but no redraw.
        if (item.downloadTask.state == 1) {
            if (owner.isPositionVisible(position + 1)) {
                owner.application.runOnUiThread(new ShowDownloadingAction(this, item));
            }
        }
    }
}
