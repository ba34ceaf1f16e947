package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the downloading look on the row's views, run through runWhenServiceReady.
 */
class DownloadStateTwoAction implements Task {
    final DownloadStateTwoStep owner;
    private final ItemHolder item;

    DownloadStateTwoAction(DownloadStateTwoStep owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        DownloadPanel.showDownloadingState(owner.owner, item, item.views);
    }
}
