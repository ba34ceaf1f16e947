/*
 * Evaluates a JavaScript snippet in the given WebView by loading it as a "javascript:" URL.
 * JsBridgeDispatcher.evaluateScript posts it to the UI thread.
 */
package cn.fendedex.gameclient.bridge;

import android.webkit.WebView;

import cn.fendedex.gameclient.handler.Task;

class EvaluateScriptTask implements Task {

    private final WebView webView;
    private final String script;

    EvaluateScriptTask(WebView webview, String s) {
        webView = webview;
        script = s;
    }

    public void run() {
        try {
            webView.loadUrl("javascript:" + script);
        } catch (Exception e) {
        }
    }
}
