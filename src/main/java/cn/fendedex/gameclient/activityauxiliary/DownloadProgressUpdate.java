/*
 * Switches a GameDetailPopup to its downloading look and shows the percent done, with downloaded
 * and total bytes captured when the task is built.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;

import cn.fendedex.gameclient.handler.Task;

class DownloadProgressUpdate implements Task {
    final GameDetailPopup owner;
    private final long downloaded;
    private final long total;

    DownloadProgressUpdate(GameDetailPopup owner, long downloaded, long total) {
        this.owner = owner;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        if (owner.progressBar.getVisibility() == View.VISIBLE) {
            if (total > 0) {
                // For example, 300 of 1200 bytes gives 25.0, shown as 25; a total of 0 or less
                // shows 0 instead of dividing by zero.
                float ratio = (100.0f * downloaded) / total;
                owner.progressBar.setProgress((int) ratio);
            } else {
                owner.progressBar.setProgress(0);
            }
        }
        owner.downloadButton.setVisibility(View.GONE);
        owner.continueButton.setVisibility(View.GONE);
        owner.cancelButton.setEnabled(true);
        owner.continueButton.setEnabled(true);
        owner.pauseButton.setEnabled(true);
        owner.pauseButton.setVisibility(View.VISIBLE);
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.cancelButton.setVisibility(View.VISIBLE);
    }
}
