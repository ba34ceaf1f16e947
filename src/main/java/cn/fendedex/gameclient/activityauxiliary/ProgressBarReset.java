package cn.fendedex.gameclient.activityauxiliary;

/**
 * Collapses the load bar back to zero width.
 */
class ProgressBarReset implements Runnable {
    final DownloadProgressBarListener owner;

    ProgressBarReset(DownloadProgressBarListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.progressView.getLayoutParams().width = 0;
        owner.progressView.requestLayout();
    }
}
