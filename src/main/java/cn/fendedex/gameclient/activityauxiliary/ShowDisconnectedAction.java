/*
 * DownloadFailedStep posts this action through runOnUiThread. It reaches the panel through the
 * step's own owner field and passes only the row's views, not the holder.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the disconnected look on the row's views.
 */
class ShowDisconnectedAction implements Task {
    final DownloadFailedStep owner;
    private final ItemHolder item;

    ShowDisconnectedAction(DownloadFailedStep owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.owner.showDisconnectedState(item.views);
    }
}
