package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

/**
 * Stores the given value in the task's fileLength, and turns state 0 into state 1.
 */
class ProgressStampStep implements ItemBinder {
    final DownloadPanel owner;
    private final long timestamp;

    ProgressStampStep(DownloadPanel owner, long timestamp) {
        this.owner = owner;
        this.timestamp = timestamp;
    }

    @Override
    public void bindItem(ItemHolder item, int position) {
        if (item.downloadTask.state == 0) {
            item.downloadTask.state = 1;
        }
        item.downloadTask.fileLength = timestamp;
        // Only state 1 rows, and only visible ones, have their views updated. Other states just
        // keep the stored value.
        if (item.downloadTask.state == 1) {
            if (owner.isPositionVisible(position + 1)) {
                owner.application.runWhenServiceReady(new StartDownloadAction(this, item));
            }
        }
    }
}
