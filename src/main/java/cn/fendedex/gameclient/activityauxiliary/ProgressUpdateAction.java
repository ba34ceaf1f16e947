/*
 * Created by ProgressStep and run through runOnUiThread; the byte counts are fixed when it is
 * built, so each instance draws the values of one report.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * Shows the downloaded bytes and total that ProgressStep passed on.
 */
class ProgressUpdateAction implements Task {
    final ProgressStep owner;
    private final ItemHolder item;
    private final long downloaded;
    private final long total;

    ProgressUpdateAction(ProgressStep owner, ItemHolder item, long downloaded, long total) {
        this.owner = owner;
        this.item = item;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        owner.owner.showProgress(item.views, downloaded, total);
    }
}
