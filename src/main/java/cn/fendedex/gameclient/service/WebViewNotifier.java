/*
 * Delivers one package download status to a WebView through JsBridgeDispatcher once that WebView
 * is ready. broadcastStatus passes one instance to each manager's forEachWebView, so every WebView
 * receives the same values.
 */
package cn.fendedex.gameclient.service;

import android.webkit.WebView;

import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.webview.WebViewCallback;

class WebViewNotifier implements WebViewCallback {

	WebViewNotifier(final DownloadService dService, final String pkgName,  final int versionCode, final String status){
		this.service = dService;
		this.pkgName = pkgName;
		this.versionCode = versionCode;
		this.status = status;
	}
	final DownloadService service ;
	private final String pkgName ;
	private final String status ;
	private final int versionCode;
	@Override
	public void onWebViewReady(WebView webView) {
		JsBridgeDispatcher.notifyDownloadStateChange(webView, 
				pkgName, versionCode, status);
	}
	
}
