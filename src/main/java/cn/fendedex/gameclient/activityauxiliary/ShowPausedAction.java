package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the paused look on the row's views, run through runOnUiThread.
 */
class ShowPausedAction implements Task {
    final DownloadPausedStep owner;
    private final ItemHolder item;

    ShowPausedAction(DownloadPausedStep owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.owner.showPausedState(item, item.views);
    }
}
