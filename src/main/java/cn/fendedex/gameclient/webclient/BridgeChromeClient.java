/*
 * Routes every JavaScript prompt() to JsBridgeDispatcher.dispatch and confirms it with the result,
 * so the page gets the native answer as prompt's return value and no dialog shows. Console
 * messages keep the default handling.
 */
package cn.fendedex.gameclient.webclient;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;

/**
 * 通过 javascript 的 prompt 把调用转交给原生桥接处理。
 */
public class BridgeChromeClient extends WebChromeClient {
	
	@Override
    public boolean onConsoleMessage (ConsoleMessage message) { 
    	return false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){    	
    	result.confirm(JsBridgeDispatcher.dispatch(view, message));
    	return true; 
    }
}
