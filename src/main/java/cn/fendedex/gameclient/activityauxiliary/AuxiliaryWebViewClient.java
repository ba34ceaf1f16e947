/*
 * Handles WebView events for a GameDetailPopup by writing its fields and calling its methods. The
 * WebView never loads a link itself: detail links reopen inside the popup and all others go to the
 * activity.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fendedex.gameclient.image.ImageLoader;
import cn.fendedex.gameclient.webclient.ResourceInterceptClient;

class AuxiliaryWebViewClient extends ResourceInterceptClient {
    final GameDetailPopup owner;

    public AuxiliaryWebViewClient(GameDetailPopup owner, ImageLoader imageLoader) {
        super(imageLoader);
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        owner.pendingUrl = null;
        // Clearing history keeps back navigation from returning to earlier detail pages.
        view.clearHistory();
        if (url.contains("game_detail")) {
            if (null != owner.gameInfo) {
                owner.titleText.setText(owner.gameInfo.optString("gameName", "游戏详情"));
            }
        }
        // This is not an else: a URL holding both markers ends with the notice title.
        if (url.contains("notice_detail")) {
            owner.titleText.setText("资讯详情");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only connect and timeout errors keep the URL and show error 2; other codes change
        // nothing.
        if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
            owner.pendingUrl = failingUrl;
            owner.showError(2);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("game_detail")) {// 游戏详情
            owner.loadingIndicator.setVisibility(View.GONE);
            owner.showDetailPage(url, 1, false);
        } else if (url.contains("notice_detail")) {// 网页资讯详情
            owner.loadingIndicator.setVisibility(View.GONE);

            owner.showDetailPage(url, 2, false);
        } else { // 打开网页
            owner.activity.openUrl(url);
        }
        return true;
    }
}
