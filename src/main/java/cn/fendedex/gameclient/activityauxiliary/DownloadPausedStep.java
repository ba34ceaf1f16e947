/*
 * Marks a row's task as state 2 and, only if the row is visible, posts ShowPausedAction to redraw
 * it on the main thread.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

class DownloadPausedStep implements ItemBinder {
    final DownloadPanel owner;

    DownloadPausedStep(DownloadPanel owner) {
        this.owner = owner;
    }

    @Override
    public void bindItem(ItemHolder item, int position) {
        item.downloadTask.state = 2;
        if (owner.isPositionVisible(position + 1)) {
            owner.application.runOnUiThread(new ShowPausedAction(this, item));
        }
    }
}
