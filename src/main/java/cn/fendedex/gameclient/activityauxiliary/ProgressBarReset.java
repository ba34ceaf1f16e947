/*
 * Posted to the WebView after a full-width load, it shrinks the progress view back to zero width
 * and lays it out again.
 */
package cn.fendedex.gameclient.activityauxiliary;

class ProgressBarReset implements Runnable {
    final PageLoadProgressClient owner;

    ProgressBarReset(PageLoadProgressClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.progressView.getLayoutParams().width = 0;
        owner.progressView.requestLayout();
    }
}
