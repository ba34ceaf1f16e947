package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the waiting look on the row's views, run through runOnUiThread.
 */
class ShowWaitingAction implements Task {
    final DownloadStartedStep owner;
    private final ItemHolder item;

    ShowWaitingAction(DownloadStartedStep owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.owner.showWaitingState(item, item.views);
    }
}
