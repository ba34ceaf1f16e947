/*
 * Records a download's byte count in its row's task and, only when the activity's current screen
 * is 2 and the row is visible, posts ProgressUpdateAction to redraw it.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

// 更新进度条
class ProgressStep implements ItemBinder {
    final DownloadPanel owner;
    private final long progress;
    private final long total;

    ProgressStep(DownloadPanel owner, long progress, long total) {
        this.owner = owner;
        this.progress = progress;
        this.total = total;
    }


    @Override
    public void bindItem(ItemHolder item, int position) {
        // Stored even when nothing is redrawn, so the task keeps the latest count.
        item.downloadTask.downloadedBytes = progress;
        if (owner.activity.getCurrentScreen() == 2) {
            if (owner.isPositionVisible(position + 1)) {
                owner.application.runOnUiThread(new ProgressUpdateAction(this, item, progress, total));
            }
        }
    }
}
