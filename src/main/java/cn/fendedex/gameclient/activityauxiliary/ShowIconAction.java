package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the row's icon once its icon file has arrived.
 */
class ShowIconAction implements Task {
    final DownloadPanel owner;
    private final ItemHolder item;

    ShowIconAction(DownloadPanel owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.updateTaskIcon(item, item.views);
    }
}
