/*
 * Hosts the search web page. The constructor wires a WebView to a SearchWebViewClient and a
 * BridgeChromeClient, and builds a file: URL to the html folder under the app's files directory.
 * onAttach loads search.html while the view has no URL yet. searchKeyword loads the results page
 * with the encoded keyword and shows a spinner in place of the WebView. openUrl sends game-detail
 * links to GameDetailPopup. handleBack lets the detail popup, then the WebView history, consume
 * the back key, and showSearchPopup creates the search popup once and reuses it.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.webclient.BridgeChromeClient;
import cn.fendedex.gameclient.webclient.TextSelectLongClickListener;

import java.io.File;
import java.util.ArrayList;

public class SearchPageView extends AuxiliaryBase {
	
	private WebChromeClient chromeClient;
	WebView webView;
	View spinner;	
	private TextSelectLongClickListener longClickListener;

	private String pageBaseUrl;

	private SearchWebViewClient webClient;
	private SearchPopupWindow searchPopup;
	private GameDetailPopup detailPopup;
	
	public SearchPageView(HomeActivity activity, CustomView parent) {
		super(activity, parent);
		
		File filesDir = activity.getFilesDir();
		this.pageBaseUrl = filesDir.getAbsolutePath()+"/html/";
		detailPopup = new GameDetailPopup(this.activity);
		webView = (WebView)view.findViewById(R.id.searchwebview);		
		spinner = view.findViewById(R.id.spinningWheel);	
		this.webClient = new SearchWebViewClient(this, application.getImageLoader());
		this.chromeClient = new BridgeChromeClient();
		this.webView.setWebViewClient(this.webClient);
		this.webView.setWebChromeClient(this.chromeClient);
		AppUtil.configureWebView(webView);
		this.prefixFileScheme();
		
		// Below API 14 a TextSelectLongClickListener is installed on the WebView; later versions
		// keep the default long-click handling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.longClickListener = new TextSelectLongClickListener();
			this.webView.setOnLongClickListener(this.longClickListener);
		}
	}
	
	private void prefixFileScheme() {
		this.pageBaseUrl = "file://"+this.pageBaseUrl;
	}

	@Override
	public void onAttach() {		
		// The WebView is registered with the application and loaded only while it has no URL, so
		// reattaching keeps the current page and its back history.
		if(this.webView.getUrl() == null || this.webView.getUrl().length() < 1) {
			application.setWebView(this.webView);
			this.webView.loadUrl(this.pageBaseUrl + "/search.html");
		}
	}

	public void showGameInfo(String gameJson) {
		this.detailPopup.showGameInfo(gameJson);
	}

	public void showVoiceResults(ArrayList<String> results) {
		// Voice results are dropped unless the popup exists and is showing.
		if(this.searchPopup != null && this.searchPopup.isShowing()) {
			this.searchPopup.showVoiceResults(results);
		}
	}

	@Override
	public void onDetach() {
	}

	public void openUrl(String url) {
		// Any URL containing game_detail opens in the detail popup instead of replacing the search
		// page.
		if (url.contains("game_detail")) {
			detailPopup.showDetailPage(url, 1, true);
		} else {
			this.webView.loadUrl(url);		
		}
	}

	@Override
	public void onPause() {
	}

	public void searchKeyword(String keyword, int type) {		
		// The spinner stays until SearchWebViewClient.onPageFinished swaps the views back. For
		// example, keyword "a b" with type 1 loads search_srhout.html?key=a%20b&type=1.
		spinner.setVisibility(View.VISIBLE);
		this.webView.setVisibility(View.GONE);
		this.webView.loadUrl(this.pageBaseUrl + "/search_srhout.html?key=" + Uri.encode(keyword) + "&type=" + type);
	}
	
	public boolean handleBack() {
		boolean result = true;
		// Returns true when the back key was consumed and false when the caller must handle it.
		// The showing detail popup receives a synthetic ACTION_DOWN back event.
		if(this.detailPopup.isShowing()) {
			this.detailPopup.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else if(this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			result = false;
		}
		return result;
	}
	
	public void showSearchPopup() {
		if(this.searchPopup == null) {
			this.searchPopup = new SearchPopupWindow(activity, this);
		}
		this.searchPopup.showSearch();
	}
}
