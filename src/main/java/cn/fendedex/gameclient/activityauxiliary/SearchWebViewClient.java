/*
 * WebView client for the search page. It reveals the page when loading finishes and sends every
 * link through SearchPageView.openUrl.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.View;
import android.webkit.WebView;

import cn.fendedex.gameclient.image.ImageLoader;
import cn.fendedex.gameclient.webclient.ResourceInterceptClient;

class SearchWebViewClient extends ResourceInterceptClient {
	
	final SearchPageView page;
	
	public SearchWebViewClient(SearchPageView outer,
			ImageLoader imageLoader) {
		super(imageLoader);
		this.page = outer;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);			
		// Undoes the spinner and hidden WebView set by searchKeyword.
		this.page.spinner.setVisibility(View.GONE);
		this.page.webView.setVisibility(View.VISIBLE);		
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {	
		this.page.openUrl(url);
		// Returning true stops the WebView's own navigation; openUrl either loads the URL itself
		// or opens the detail popup.
		return true;
	}	
}
