/*
 * Stretches a progress view across the WebView's width as a page loads, then resets it to zero
 * width once loading reaches 100.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;
import android.webkit.WebView;

import cn.fendedex.gameclient.webclient.BridgeChromeClient;

class PageLoadProgressClient extends BridgeChromeClient {
    final GameDetailPopup owner;
    View progressView;

    public PageLoadProgressClient(GameDetailPopup owner, View progressView) {
        this.owner = owner;
        this.progressView = progressView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            // For example, a 720-pixel WebView at 40 percent gives 288; only 100 gives the full
            // width that triggers the reset.
            int width = view.getWidth() * newProgress / 100;
            progressView.getLayoutParams().width = width;
            progressView.requestLayout();
            if (width == view.getWidth()) {
                view.post(new ProgressBarReset(this));
            }
        }
    }
}
