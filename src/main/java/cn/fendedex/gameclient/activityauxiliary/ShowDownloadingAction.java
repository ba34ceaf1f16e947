/*
 * TotalKnownStep posts this action through runOnUiThread for a visible row in state 1. It reaches
 * the panel through the step's owner and passes both the holder and its views.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the downloading look on the row's views.
 */
class ShowDownloadingAction implements Task {
    final TotalKnownStep owner;
    private final ItemHolder item;

    ShowDownloadingAction(TotalKnownStep owner, ItemHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.owner.showDownloadingState(item, item.views);
    }
}
