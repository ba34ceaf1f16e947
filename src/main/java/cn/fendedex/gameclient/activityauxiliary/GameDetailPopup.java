/*
 * Shows game and news detail pages in a full-screen popup built on web views, and keeps its bottom
 * bar in step with the download of the game being shown. Callers open a page with showDetailPage
 * or loadUrl, then pass the game JSON to showGameInfo. That method sets gameInfo and chooses the
 * download, open, install or progress controls from the package state. Download service callbacks
 * come in through DownloadStateListener, are filtered by isCurrentPackage against gameInfo, and
 * reach the views only through application.runOnUiThread. Button presses read packageName and
 * versionCode from the same gameInfo, and closing removes the current web view and restores the
 * activity's pending screen.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.os.Build;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.bridge.FendeDexClientJSBridge;
import cn.fendedex.gameclient.database.DownloadDao;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.download.DownloadTaskFactory;
import cn.fendedex.gameclient.image.DownloadStateListener;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.ui.ProgressBarText;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;
import cn.fendedex.gameclient.webview.WebViewManager;
import cn.fendedex.gameclient.webclient.TextSelectLongClickListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏详情弹出页面
 */
public class GameDetailPopup extends PopupWindow implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnKeyListener, DownloadStateListener {
	/**
	 * Host activity, used for toasts, queuing download tasks, the mobile-data prompt, opening
	 * settings and restoring its screen on close.
	 */
	HomeActivity activity;
	
	FendeDexClientApplication application;
	private WebViewClient webClient;
	private WebChromeClient chromeClient;
	WebViewManager webViewManager;
	private View contentView;
	View loadingIndicator;
	TextView titleText;
	Button downloadButton;
	private Button newsBackButton;
	Button cancelButton;		//取消
	Button continueButton;	//继续
	Button pauseButton;		//暂停
	ProgressBarText progressBar;

	/**
	 * Game JSON last passed to showGameInfo, or null after showDetailPage until showGameInfo runs
	 * again. The download callbacks and the download buttons read packageName and versionCode from
	 * it.
	 */
	JSONObject gameInfo;
	
	/**
	 * Reset to -1 each time a hidden popup is shown.
	 */
	private int pageState;					// 页面状态
	
	private View errorView;
	private TextView errorText;
	private Button errorRetryButton;
	/**
	 * URL that loadUrl could not load because the network was unavailable; retryLoad and the error
	 * view's retry button reload it, and showDetailPage clears it.
	 */
	String pendingUrl;

	private View gameNavLayout;
	private View newsNavLayout;
	
	private DownloadDao downloadDao;
	
	/**
	 * Index returned by openWebView for the most recent detail page.
	 */
	private int webViewId = -1;
	/**
	 * Index of the single web view that loadUrl reuses; -1 until the first loadUrl call creates
	 * it.
	 */
	private int mainWebViewId = -1;
	
	/**
	 * Total package length read in showGameInfo, used there as the divisor for the starting
	 * progress percentage.
	 */
	private Long packageLen = 0l;

	/**
	 * One header map reused by loadUrl; it is cleared before each load that sends a Referer, so
	 * old headers never carry over.
	 */
	private Map requestHeaders = new HashMap();

	/**
	 * Type 1 sets the no-network text with a settings button, and type 2 sets the server-error
	 * text with a retry button. Any other type keeps the earlier texts but still tags the button
	 * and shows the view, and onClick then retries, because only tag 1 opens settings.
	 */
	void showError(int type) {
		switch (type) {
		case 1: // network error
			errorText.setText("没有网络连接!");
			errorRetryButton.setText("设置网络");
			break;
		case 2: // server error
			errorText.setText("服务器错误!");
			errorRetryButton.setText("重试");
			break;
		default:
			break;
		}

		errorRetryButton.setTag(type);
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Chooses one of three paths from the network type. With no network it only shows a toast. On
	 * a non-WiFi network with the none_wifi_alert preference on (default true), it asks the
	 * activity to confirm, passing fileSize and a StartDownloadTask to run later. Otherwise it
	 * builds a task from the JSON and queues it at once. A null task from the factory queues
	 * nothing, and a JSONException, such as a missing fileSize, ends in the failure toast.
	 */
	private void startDownload(JSONObject gameInfo) {
		try{
			NetType netType = FendeDexClientApplication.getInstance().getNetType();
			if(netType == NetType.UNAVAILABLE){
				Toast.makeText(activity, "请确认开启网络连接后重试.", Toast.LENGTH_SHORT).show();
			}else if(netType != NetType.WIFI && 
					AppUtil.getPrefBoolean(activity, "none_wifi_alert", true)){
				activity.askDownloadOnMobile( gameInfo.getInt("fileSize"), new StartDownloadTask(this, gameInfo));
			}else{
				DownloadTask task = DownloadTaskFactory.createDownloadTaskFromGameJson(activity, gameInfo);
				if(task!=null)
					activity.addDownloadTask(task);
			}
		}catch(JSONException je){
			Toast.makeText(activity, "启动下载任务失败.", Toast.LENGTH_SHORT).show();
			je.printStackTrace();
		}
	}

	/**
	 * True only when a game is shown and its packageName equals the given name. versionCode is not
	 * compared, so events for another version of the same package also match. A gameInfo without
	 * packageName gives false.
	 */
	private boolean isCurrentPackage(String packageName){
		try {
			return gameInfo!=null && packageName.equals(gameInfo.getString("packageName"));
		} catch (JSONException e) {
		}
		return false;
	}
	
	/**
	 * Builds a focusable full-screen popup from popup_window_webview. The content view gets focus
	 * and this key listener so BACK reaches onKey, and the web view manager is registered with the
	 * application. Both web clients are created before any web view exists, because createWebView
	 * passes them to every new view. Registering with the download service comes last, after every
	 * view the callbacks update has been looked up.
	 */
	public GameDetailPopup(HomeActivity activity) {
		super(LayoutInflater.from(activity).inflate(R.layout.popup_window_webview, null), 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		this.setAnimationStyle(R.style.alpha_transform_popup);
		
		contentView = this.getContentView();
		this.activity = activity;
		
		this.application = (FendeDexClientApplication) this.activity.getApplication();
		this.downloadDao = this.application.getDbHelper();
		
		contentView.findViewById(R.id.btnBrowserDetailPageBack).setOnClickListener(this);
		titleText = (TextView) contentView.findViewById(R.id.tvBrowserDetailPageTitle);
		
		this.initErrorView();
		
		super.setFocusable(true);

		initDetailButtons();
		initNewsNav();
		
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(this);
		
		ViewGroup webviewContainer = (ViewGroup) contentView.findViewById(R.id.webviewWrapper);
		webViewManager = new WebViewManager(this.activity, webviewContainer);
		
		this.application.addWebViewManager(webViewManager);
		
		loadingIndicator = contentView.findViewById(R.id.loadingProgressIndicator);
		// These two clients are made once and shared by each web view that createWebView adds.
		chromeClient = new PageLoadProgressClient(this, loadingIndicator);
		webClient = new AuxiliaryWebViewClient(this, this.application.getImageLoader());
		
		bindDownloadService();
	}

	/**
	 * Set by bindDownloadService or later by DownloadServiceCallback; it stays null until the
	 * application's service is ready.
	 */
	DownloadService downloadService;

	private void initErrorView() {
		errorView = contentView.findViewById(R.id.llWebErrorView);
		errorText = (TextView) errorView.findViewById(R.id.tvWebError);
		errorRetryButton = (Button) errorView.findViewById(R.id.btnWebError);
		errorRetryButton.setOnClickListener(this);
	}

	/**
	 * 根据是游戏详情页还是新闻详情页，将底部的导航设置为相应的按钮
	 */
	private void updateNavButtons(int pageType){
		// Type 1 shows the game bar and type 2 the news bar. The visibility check skips the swap
		// when the wanted bar is already shown, and any other type leaves both bars as they are.
		switch(pageType){
		case 1:
			if(gameNavLayout.getVisibility() == View.GONE){
				newsNavLayout.setVisibility(View.GONE);
				gameNavLayout.setVisibility(View.VISIBLE);
			}
			break ;
		case 2:
			if(newsNavLayout.getVisibility() == View.GONE){
				gameNavLayout.setVisibility(View.GONE);
				newsNavLayout.setVisibility(View.VISIBLE);
			}
			break ;
	}
		
		// On a game page the download button starts disabled and stays so until showGameInfo
		// enables it with a label or hides it behind the download controls.
		if(pageType == 1)
			this.downloadButton.setEnabled(false);
		else if(pageType == 2)
			this.newsBackButton.setEnabled(true);
	}
	
	private void initNewsNav(){
		newsNavLayout  = contentView.findViewById(R.id.llBrowserNewsDetailPageNavLocal);
		
		newsBackButton = (Button) contentView.findViewById(R.id.btnBrowserNewsDetailPageBack);
		newsBackButton.setOnClickListener(this);
	}
	
	private void initDetailButtons(){
		gameNavLayout = contentView.findViewById(R.id.llBrowserGameDetailPageNavLocal);
		downloadButton = (Button) contentView.findViewById(R.id.btnBrowserDetailPageDownload);
		downloadButton.setOnClickListener(this);
		cancelButton = (Button) contentView.findViewById(R.id.buBrowerDetailPageCancel);
		cancelButton.setOnClickListener(this);
		continueButton = (Button) contentView.findViewById(R.id.buBrowerDetailPageContinue);
		continueButton.setOnClickListener(this);
		pauseButton = (Button) contentView.findViewById(R.id.buBrowerDetailPagePause);
		pauseButton.setOnClickListener(this);
		progressBar = (ProgressBarText) contentView.findViewById(R.id.pgBrowserDetailPageDownload);
	}
	
	/**
	 * If the application has no service yet, DownloadServiceCallback stores it and registers this
	 * popup once it is ready; otherwise the popup registers now.
	 */
	private void bindDownloadService(){
		this.downloadService = application.getDownloadService();
		if(this.downloadService == null)
			application.runWhenServiceReady(new DownloadServiceCallback(this));
		else
			this.downloadService.addListener(this);
	}
	
	/**
	 * Stops the service calling this popup; does nothing if the service never arrived.
	 */
	public void unbindDownloadService(){
		if(this.downloadService!=null)
			this.downloadService.removeListener(this);
	}
	
	private void showPopup(){
		// Only a hidden popup is reset and shown, so a second call while it is visible keeps the
		// current title and pageState.
		if(!this.isShowing()){
			titleText.setText("信息加载中...");
			pageState = -1;
			this.showAtLocation(activity.getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
		}	
	}
	
	/**
	 * Adds a web view with the shared clients and returns its index in the manager. Each view also
	 * gets this key listener so BACK is handled whichever view has focus, and below API 14 it gets
	 * a long-click listener for text selection.
	 */
	private int createWebView(){
		int index = webViewManager.addWebView(webClient, chromeClient);
		
		WebView view = webViewManager.getWebView(index);
		view.requestFocus();
		view.setOnKeyListener(this);
		AppUtil.configureWebView(view);
		if(Build.VERSION.SDK_INT < 14)
			view.setOnLongClickListener(new TextSelectLongClickListener());
		return index;
	}
	
	/**
	 * Each call adds, selects and loads a new web view, so every detail page opened this way gets
	 * its own view.
	 */
	private int openWebView(String url){
		int index = createWebView();
		webViewManager.selectWebView(index);
		webViewManager.loadUrl(url);

		return index;
	}

	/**
	 * 关闭弹出页面
	 */
	private void closePopup(){
		// Dismisses the window, then removes only the web view at the current index; other views
		// in the manager stay.
		this.dismiss();
		webViewManager.removeWebView(webViewManager.getCurrentIndex());
		activity.restorePendingScreen();
	}

	/**
	 * Goes through loadUrl with isFromPopupWindow false, so the page reloads in the main web view;
	 * does nothing when no URL is pending.
	 */
	private void reloadPendingUrl(){
		if(pendingUrl!=null)
			loadUrl(pendingUrl, false);
	}
	
	/**
	 * 显示游戏对象
	 * @param gameObject {@link JSONObject}
	 */
	public void showGameInfo(String gameObject){
		// Parses the JSON, then asks the bridge for the package state by packageName and
		// versionCode. States 3 and 4 show cancel, a progress bar, and either pause (3) or
		// continue (4). Any other state shows the single download button labelled by state: 0 or 2
		// download, 1 open, anything else install. The label matters because onClick chooses its
		// action from it. A JSON error is only logged, and gameInfo and the title may already have
		// changed by then.
		try {
			gameInfo = new JSONObject(gameObject);
			titleText.setText(gameInfo.optString("gameName", "游戏详情"));
			String packageStatus = FendeDexClientJSBridge.getPackageStateImpl(application, gameInfo.getString("packageName"), gameInfo.getInt("versionCode"));
			if("3".equals(packageStatus) || "4".equals(packageStatus)){
			//下载中
				cancelButton.setVisibility(View.VISIBLE);
				if("4".equals(packageStatus)){
					continueButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				}else{
					continueButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
				}
				
				long dLen = Long.parseLong(FendeDexClientJSBridge.getPackageDownloadLen(application, 
						gameInfo.getString("packageName"), gameInfo.getInt("versionCode")));
				packageLen = FendeDexClientJSBridge.getPackageLen(application, 
						gameInfo.getString("packageName"), gameInfo.getInt("versionCode"));
				
				// The percent is downloaded * 100 / total, truncated: 3,500,000 of 10,000,000
				// bytes gives 35.0 and shows 35. A total of 0 or less shows 0 instead of dividing
				// by it.
				if(packageLen > 0){
					float p = dLen * 100.0F / packageLen;
					progressBar.setProgress((int)p);
				}
				else
					progressBar.setProgress(0);
				
				this.progressBar.setVisibility(View.VISIBLE);
				cancelButton.setEnabled(true);
				continueButton.setEnabled(true);
				pauseButton.setEnabled(true);
				downloadButton.setVisibility(View.GONE);
			}else{
				this.progressBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				continueButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
				downloadButton.setEnabled(true);
				
				if("0".equals(packageStatus) || "2".equals(packageStatus)){
					downloadButton.setText("立即下载");
				}else if("1".equals(packageStatus)){
					downloadButton.setText("打开");
				}else{
					downloadButton.setText("安装");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showDetailPage(String url, int pageType, boolean showDownloadButton){
		// Hides any earlier error before the new page appears, then sets the bottom bar for
		// pageType.
		errorView.setVisibility(View.GONE);
		updateNavButtons(pageType);
		
		// Clearing the game stops progress callbacks for the previous package from changing this
		// page, and clearing the URL stops a retry from loading an earlier page over this one.
		gameInfo = null;
		pendingUrl = null;
		
		// Unlike loadUrl, this always opens a fresh web view and never reuses the main one.
		webViewId = openWebView(url);
		this.showPopup();
	}
	
	/**
	 * 在主WebView中加载页面
	 */
	public void loadUrl(String url, boolean isFromPopupWindow){
		// webviewExisted decides whether a Referer is sent. It is true only when the main view is
		// already selected and the popup is visible, that is, when the new URL replaces a page
		// already on screen. The first call creates and selects the main view; later calls switch
		// to it and stop any load still below 100 percent so the new URL replaces it.
		boolean webviewExisted = true;
		if(mainWebViewId == -1){
			webviewExisted = false;
			mainWebViewId = createWebView();
			webViewManager.selectWebView(mainWebViewId);
		}
		else{
			if(webViewManager.getCurrentIndex()==mainWebViewId && this.isShowing())
				webviewExisted = true;
			else
				webviewExisted = false;
			
			webViewManager.switchWebView(mainWebViewId, isFromPopupWindow);
			
			WebView wview = webViewManager.getCurrentWebView();
			if(wview.getProgress()<100)
				wview.stopLoading();
		}
		
		// With no network the URL is kept in pendingUrl and the error view is shown. The popup is
		// still shown afterwards so the error can be seen.
		if(application.getNetType()==NetType.UNAVAILABLE){
			pendingUrl = url;
			showError(1);
		}else{
			WebView wview = webViewManager.getCurrentWebView();
			if(webviewExisted){
				requestHeaders.clear();
				// The Referer is the original URL of the page currently in the view, read before
				// the new load starts.
				requestHeaders.put("Referer", wview.getOriginalUrl());
				wview.loadUrl(url, requestHeaders);
			}
			else
				wview.loadUrl(url);
		}
		showPopup();
	}
	
	/**
	 * Every web view learns the new state, but reloading happens only when the network is
	 * available. pendingUrl stays until a page finishes loading or another page is opened, so each
	 * available retry before that reloads it again.
	 */
	public void retryLoad(boolean available){
		webViewManager.forEachWebView(new NetworkAvailabilityUpdate(this, available));
		if(available){
			// With no network the error view stays as it was and nothing reloads.
			errorView.setVisibility(View.GONE);
			reloadPendingUrl();
		}
	}

	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.btnBrowserDetailPageBack:
		case R.id.btnBrowserNewsDetailPageBack:
			// goBack returning false means no history is left. The view is blanked before the
			// popup closes and the view is removed.
			if(!webViewManager.goBack()){
				webViewManager.loadUrl("about:blank");
				closePopup();
			}
			break ;
		case R.id.btnBrowserDetailPageDownload:
			Button btn = (Button)view;
			try{
				// The button's label chooses the action: 立即下载 starts, 继续下载 resumes, 打开 launches,
				// and 安装 installs. Any other label does nothing, and every exception here is only
				// logged.
				String label = btn.getText().toString();
				if("立即下载".equals(label)){
					this.startDownload(gameInfo);
				}else if("继续下载".equals(label)){
					this.downloadService.resumeTask(gameInfo.getString("packageName"), gameInfo.getInt("versionCode"), true);
				}else if("打开".equals(label)){
					FendeDexClientJSBridge.startupApp(application, gameInfo.getString("packageName"));
				}
				else if("安装".equals(label)){
					FendeDexClientJSBridge.installApp(application, gameInfo.getString("packageName"), gameInfo.getInt("versionCode"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break ;
		case R.id.buBrowerDetailPageCancel:
			try {
				// The task is removed from the activity's download controller first, then
				// CancelGameTask is handed to ExecutorUtil.
				activity.getDownloadController().removeTaskByKey(gameInfo.getString("packageName"), gameInfo.getInt("versionCode"));
				ExecutorUtil.execute(new CancelGameTask(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.buBrowerDetailPagePause:
			try {
				this.downloadService.pauseTask(gameInfo.getString("packageName"), gameInfo.getInt("versionCode"), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.buBrowerDetailPageContinue:
			try {
				this.downloadService.resumeTask(gameInfo.getString("packageName"), gameInfo.getInt("versionCode"), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btnWebError:
			// The tag is showError's type: 1 no network ("设置网络"), 2 server error ("重试").
			if (Integer.valueOf(1).equals(view.getTag())) {
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			} else {
				errorView.setVisibility(View.GONE);
				reloadPendingUrl();
			}
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only BACK key-down navigates. BACK key-up is reported as handled too; other keys go on
		// to the page.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(!webViewManager.goBack()){
				webViewManager.loadUrl("about:blank");
				closePopup();
			}
			return true;
		}
			
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	@Override
	public void onDownloadTotalKnown(String packageName, int versionCode, long fileLength){
		if(isCurrentPackage(packageName)){
			// The downloaded size is the first element of the service's progress array, or 0 when
			// the service has no progress for this task.
			long[] progress = downloadService.getTaskProgress(packageName, versionCode);
			this.application.runOnUiThread(new DownloadProgressUpdate(this, progress != null ? progress[0] : 0, fileLength));
		}
	}

	@Override
	public void onDownloadProgress(String packageName, int versionCode, long downloadSize, long totalSize){
		if(isCurrentPackage(packageName)){
			// The helper takes total size first, then downloaded size, the reverse of this
			// method's parameter order.
			this.application.runOnUiThread(new ProgressRatioUpdate( this, totalSize, downloadSize));
		}
	}

	@Override
	public void onDownloadPaused(String packageName, int versionCode){
		// Each status event for the shown package hands a different helper to runOnUiThread:
		// pause, start, cancel, completion and failure.
		if(isCurrentPackage(packageName))
			this.application.runOnUiThread(new ShowContinueButtonState(this));
	}
	
	@Override
	public void onDownloadStarted(String packageName, int versionCode){
		if(isCurrentPackage(packageName))
			this.application.runOnUiThread(new ShowPauseButtonState(this));
	}

	@Override
	public void onDownloadCancelled(String packageName, int versionCode){
		if(this.isCurrentPackage(packageName))
			this.application.runOnUiThread(new ShowDownloadButtonState(this));
	}

	@Override
	public void onDownloadComplete(String packageName, int versionCode){
		if(this.isCurrentPackage(packageName))
			this.application.runOnUiThread(new ShowInstallButtonState(this));
	}

	@Override
	public void onDownloadFailed(String packageName, int versionCode){
		if(this.isCurrentPackage(packageName))
			this.application.runOnUiThread(new ContinueDownloadState(this));
	}
	
	@Override
	public void onIconDownloaded(String packageName, int versionCode, String iconPath){
		
	}
	
}
