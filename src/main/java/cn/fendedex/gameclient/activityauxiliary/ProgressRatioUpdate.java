/*
 * Updates only the percent on a GameDetailPopup's progress bar, leaving buttons alone; the
 * constructor takes total before done.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class ProgressRatioUpdate implements Task {
    final GameDetailPopup owner;
    private final long total;
    private final long done;

    ProgressRatioUpdate(GameDetailPopup owner, long total, long done) {
        this.owner = owner;
        this.total = total;
        this.done = done;
    }

    @Override
    public void run() {
        if (owner.progressBar.getVisibility() == View.VISIBLE) {
            if (total > 0) {
                // For example, done 50 of total 200 gives 25; a total of 0 or less shows 0.
                float ratio = (100.0f * done) / total;
                owner.progressBar.setProgress((int) ratio);
            } else {
                owner.progressBar.setProgress(0);
            }
        }
    }
}
