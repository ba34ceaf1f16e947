package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Rebinds the row's views to its task's current state.
 */
class DownloadAction implements Task {
    final DownloadPanel owner;
    private final ItemHolder item;

    DownloadAction(DownloadPanel owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        DownloadPanel.bindTaskState(owner, item, item.views);
    }
}
