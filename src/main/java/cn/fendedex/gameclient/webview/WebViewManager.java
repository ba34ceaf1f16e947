/*
 * Owns a list of ClearOnceWebViews and shows one at a time as the first child of a container.
 * addWebView returns the index used to select a view. switchWebView attaches the chosen view,
 * re-arms its one-time history clear, focuses it and registers it with the application as the
 * current WebView. loadUrl, reload and switchWebView all use currentWebView, so a view must have
 * been selected before they are called.
 */
package cn.fendedex.gameclient.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fendedex.gameclient.FendeDexClientApplication;

import java.util.ArrayList;
import java.util.List;

public class WebViewManager {

    private Activity activity;
    private FendeDexClientApplication app;
    private List webViews = new ArrayList();
    private ClearOnceWebView currentWebView;
    /**
     * -1 means no view is selected, both initially and after removeWebView.
     */
    private int currentIndex = -1;
    private ViewGroup container;

    public WebViewManager(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        app = FendeDexClientApplication.getInstance();
    }

    /**
     * Assumes the container holds only the current WebView, at position 0.
     */
    private void attachCurrentWebView() {
        if (container.getChildCount() > 0)
            container.removeViewAt(0);
        container.addView(currentWebView);
    }

    /**
     * Indexes are list positions, so removing an earlier view shifts later indexes down by one.
     */
    public synchronized int addWebView(WebViewClient webviewclient, WebChromeClient webchromeclient) {
        ClearOnceWebView newWebView = new ClearOnceWebView(activity);
        newWebView.setWebViewClient(webviewclient);
        newWebView.setWebChromeClient(webchromeclient);
        webViews.add(newWebView);
        return webViews.size() - 1;
    }

    public ClearOnceWebView getCurrentWebView() {
        return currentWebView;
    }

    public ClearOnceWebView getWebView(int index) {
        // An index past the end returns null; a negative index throws.
        return index < webViews.size() ? (ClearOnceWebView) webViews.get(index) : null;
    }

    public void forEachWebView(WebViewCallback callback) {
        for (int i = 0; i < webViews.size(); i++) {
            callback.onWebViewReady((WebView) webViews.get(i));
        }
    }

    public void loadUrl(String url) {
        currentWebView.loadUrl(url);
    }

    public boolean switchWebView(int i, boolean reselect) {
        boolean changed = false;

        // Reattaches only for a valid, different index. With reselect true and the same index,
        // only the history flag is re-armed.
        if (i != -1 && i != currentIndex && i < webViews.size()) {
            currentWebView = (ClearOnceWebView) webViews.get(i);
            attachCurrentWebView();

            currentIndex = i;
            changed = true;
        }

        if (changed || (reselect && currentIndex == i)) {
            currentWebView.resetHistoryFlag();
        }

        currentWebView.requestFocus(View.FOCUS_DOWN);
        app.setWebView(currentWebView);
        return changed;
    }

    public void reload(){
        currentWebView.reload();
    }

    public boolean selectWebView(int i) {
        return switchWebView(i, false);
    }

    /**
     * Always removes the container's first child and clears the selection, whichever index is
     * removed. After removing index 0 from [A, B], B is at index 0 and nothing is shown until the
     * next select.
     */
    public void removeWebView(int i) {
        if (i < webViews.size()) {
            ClearOnceWebView webView = (ClearOnceWebView) webViews.remove(i);

            if (container.getChildCount() > 0)
                container.removeViewAt(0);

            webView.destroy();
            currentWebView = null;
            currentIndex = -1;
        }
    }

    /**
     * Returns false when no view is selected or it has no history, leaving the back press to the
     * caller.
     */
    public boolean goBack() {
        boolean goBack = false;

        if (currentWebView != null && currentWebView.canGoBack()) {
            currentWebView.goBack();
            goBack = true;
        }
        return goBack;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
