/*
 * A WebView whose clearHistory takes effect only once, until resetHistoryFlag re-arms it.
 * WebViewManager re-arms it when a view is switched to or reselected.
 */
package cn.fendedex.gameclient.webview;

import android.content.Context;
import android.webkit.WebView;

public class ClearOnceWebView extends WebView {

    private boolean historyCleared;

    public ClearOnceWebView(Context context) {
        super(context);
    }

    public void resetHistoryFlag(){
        historyCleared = false;
    }

    @Override
    public void clearHistory() {
        if (!historyCleared){
            super.clearHistory();
            historyCleared = true;
        }
    }
}
