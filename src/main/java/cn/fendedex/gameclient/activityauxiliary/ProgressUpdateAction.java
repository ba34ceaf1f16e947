package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;
import cn.fendedex.gameclient.handler.Task;

/**
 * startValue is the downloaded bytes and endValue the total, as passed by ProgressStepThree.
 */
class ProgressUpdateAction implements Task {
    final ProgressStepThree owner;
    private final ItemHolder item;
    private final long startValue;
    private final long endValue;

    ProgressUpdateAction(ProgressStepThree owner, ItemHolder item, long startValue, long endValue) {
        this.owner = owner;
        this.item = item;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override
    public void run() {
        // Draws the row's progress from the values captured when the task was queued.
        owner.owner.showProgress(item.views, startValue, endValue);
    }
}
