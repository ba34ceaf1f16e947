/*
 * Hosts the client's main screen: three swipeable pages (search at index 0, home at 1, downloads
 * at 2) sit in a pager, mirrored by a top radio group, and each page is driven by its own
 * controller. onCreate wires views, controllers, navigation, pager, menu and broadcast receivers
 * in a fixed order, then either runs a background splash task or, when state is being restored,
 * finishes startup at once. One lazily created MessageBox is reused for every confirmation dialog;
 * its message tag selects what onClick does for the first button, and its title tag carries the
 * payload (package name, callback or file path). Downloads and installs pass through network-type
 * checks, an optional signature check and system install or uninstall intents.
 */
package cn.fendedex.gameclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.fendedex.gameclient.activityauxiliary.AuxiliaryBase;
import cn.fendedex.gameclient.activityauxiliary.CustomView;
import cn.fendedex.gameclient.activityauxiliary.DownloadPanel;
import cn.fendedex.gameclient.activityauxiliary.HomePageController;
import cn.fendedex.gameclient.activityauxiliary.IndexCallback;
import cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout;
import cn.fendedex.gameclient.activityauxiliary.SearchPageView;
import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;
import cn.fendedex.gameclient.activityauxiliary.UpgradeItemState;
import cn.fendedex.gameclient.activityauxiliary.UpgradeListController;
import cn.fendedex.gameclient.bridge.FendeDexClientJSBridge;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.download.DownloadTaskFactory;
import cn.fendedex.gameclient.image.ImageLoader;
import cn.fendedex.gameclient.image.TouchBlocker;
import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.net.NetTypeDetector;
import cn.fendedex.gameclient.service.UpgradeService;
import cn.fendedex.gameclient.ui.MessageBox;
import cn.fendedex.gameclient.ui.PopupCallback;
import cn.fendedex.gameclient.ui.ProgressIndicator;
import cn.fendedex.gameclient.ui.SpinningPopup;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener,IndexCallback {
	/**
	 * Created when the class is first initialized, so it posts to the looper of the thread that
	 * triggers that initialization; it is used for delayed UI work such as the bottom-nav refresh.
	 */
	static final Handler uiHandler=new Handler();
	private FendeDexPagerLayout pagerLayout;
	private SharedPreferences prefs;
	private RadioGroup topNav;
	private CustomView fendedexPage, downloadPage, searchPage;
	private RadioButton topFendeDexButton, topSearchButton, topDownloadButton;
	private Button mainMenuButton;
	private View menuLayout;
	private float density;
	private ProgressIndicator progressIndicator;
	private SpinningPopup waitDialog;
	private MessageBox messageBox;
	String apkFilePath;
	HomePageController  fendedexController ;
	DownloadPanel downloadController ;
	private SearchPageView searchController;
	private AuxiliaryBase currentPage;
	FendeDexClientApplication app;
	private BroadcastReceiver connectivityReceiver;
	private BroadcastReceiver packageReceiver;
	private View splashView, menuBackgroundArea;
	/**
	 * -1 means no screen is waiting to be restored; restorePendingScreen resets it to -1 after
	 * use.
	 */
	private int pendingScreen = -1;
	private boolean touchScrollEnabled = false;

	/**
	 * The start time from onCreate is handed to SplashDelayTask, which runs on the executor rather
	 * than the UI thread.
	 */
	private void runStartupTask(long startTime) {
		ExecutorUtil.execute(new SplashDelayTask(this,startTime));
	}

	/**
	 * The required JSON keys are gameId, versionName, versionCode, appUrl, iconUrl, sig and size;
	 * gameType falls back to 0 and category to "". If any required key is missing, the
	 * JSONException shows the failure toast and no task is queued. When the factory returns null,
	 * nothing is queued and no toast appears.
	 */
	final void startDownloadTask(PackageInfo packageInfo, JSONObject result, String pkgName) {
		try {
			String appName = (String) getPackageManager().getApplicationLabel(
					packageInfo.applicationInfo);

			DownloadTask dt = DownloadTaskFactory.createDownloadTask(this,
					result.getInt("gameId"), pkgName, appName, result
							.getString("versionName"), result
							.getInt("versionCode"), result.getString("appUrl"), result
							.getString("iconUrl"), result.getString("sig"), result
							.getLong("size"), result.optInt("gameType",0),result.optString("category",""));
			if(dt!=null){
				addDownloadTask(dt);
	            Toast.makeText(this, "已启动下载任务.", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException jsonex) {
			jsonex.printStackTrace();
            Toast.makeText(this, "启动下载任务失败.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Must run after initViews, because the controllers take the inflated page views, and after
	 * initBasics, because app must already be set. The home controller is told whether this is a
	 * fresh start (no saved state).
	 */
	private void initControllers(Bundle savedInstanceState) {
		fendedexController = new HomePageController(this,fendedexPage,savedInstanceState==null);
		downloadController =new DownloadPanel(this,downloadPage);
		searchController =new SearchPageView(this,searchPage);
		// The home page is the initial attached page; onCheckedChanged detaches whatever this
		// field holds before switching.
		currentPage = fendedexController;
		app.scheduleNetworkAction();
	}

	/**
	 * Snapping only when the index differs keeps onIndexSelected and onCheckedChanged from
	 * re-triggering each other: checking a radio button calls back here with the screen the pager
	 * is already on.
	 */
	void showScreen(int index){
		if (pagerLayout.getCurrentScreen() != index)
			pagerLayout.snapToScreen(index);
	}

	
	/**
	 * The REMOVEAPP tag makes the first button start an uninstall of the package name stored as
	 * the title tag.
	 */
	void showSignatureConflictDialog(String pkgName) {
		if (messageBox == null)
			messageBox = new MessageBox(this,this);
        messageBox.setTitle("版本升级");
        messageBox.setButton1Text("确定");
        messageBox.setButton2Text("取消");
        messageBox.setMessage("当前安装包与现有安装包签名冲突,请卸载现有安装包后再安装.");
        messageBox.setMessageTag("REMOVEAPP");
        messageBox.setTitleTag(pkgName);
        messageBox.showPopup(true);
	}
	
	// Reads the signing certificate of an APK file through the hidden PackageParser API.
	final String getApkSignature(String apkFilePath){
        // Any reflective failure, a null parsed package, or an empty signature array throws and is
        // caught, so callers get null instead of an exception. Only the first signature's
        // character form is returned, so a multi-signer APK is compared by its first certificate
        // alone.
        String sig=null;
        try {
            Class<?> packageParserClass =Class.forName("android.content.pm.PackageParser");
            Object packageParser=packageParserClass.getConstructor(String.class).newInstance(apkFilePath);
            DisplayMetrics metrics=new DisplayMetrics();
            metrics.setToDefaults();
            Method pkgMethod=packageParserClass.getDeclaredMethod("parsePackage", File.class,String.class, DisplayMetrics.class, int.class);
            // GET_SIGNATURES is passed both to parsing and to collectCertificates so that
            // mSignatures is filled before it is read.
            Object pkg=pkgMethod.invoke(packageParser,new File(apkFilePath),apkFilePath,metrics,PackageManager.GET_SIGNATURES);
            Method cl=packageParserClass.getDeclaredMethod("collectCertificates",pkg.getClass(),int.class);
            cl.invoke(packageParser,pkg,PackageManager.GET_SIGNATURES);
            Field signaturesField=pkg.getClass().getDeclaredField("mSignatures");
            sig= ((Signature[])signaturesField.get(pkg))[0].toCharsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sig;
	}
	
	/**
	 * The system uninstall screen is launched with a package: URI; the result is not awaited here,
	 * and the package-change receiver sees any removal.
	 */
	private void uninstallPackage(String pkgName){
        Uri packageURI = Uri.parse("package:" + pkgName);
        Intent uninstallIntent =new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
	}

	final void installApk(String apkFilePath) {
		Uri uri = Uri.parse("file://" + apkFilePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void enableHardwareAcceleration(){
		try {
			// The window flag exists only from API level 11, so older devices skip this block
			// entirely.
			if (Build.VERSION.SDK_INT >= 11) {
				 int f=getHardwareAccelFlag();
				 // getHardwareAccelFlag returns -1 when the reflective lookup fails, so a negative
				 // value is logged instead of being applied as window flags.
				 if (f > -1) {
					 getWindow().setFlags(f, f);
				 } else {
					 Log.e("FendeDexHome", "hardware acceleration flag is wrong: " + f);
				 }
			 }
		} catch (Exception ex) {
			Log.e("FendeDexHome", "Could not activate Hardware acceleration!");
		}
	}
	
	// Looked up by reflection because the flag does not exist before API level 11.
	private int getHardwareAccelFlag(){
		// field.getInt(null) reads the static constant; any failure leaves flag at -1.
		Class<?> cls=WindowManager.LayoutParams.class;
		int flag=-1;
		try {
			Field field=cls.getField("FLAG_HARDWARE_ACCELERATED");
			flag=field.getInt(null);
		} catch (Exception e) {	
			Log.e("FendeDexHome", "old device");
		} 
		return flag;
	}
	
	/**
	 * The loader lives on the application object, so a recreated activity reuses the running
	 * loader instead of starting a second one.
	 */
	private void ensureImageLoader(){
		if (app.getImageLoader() == null) {
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.start();
			app.setImageLoader(imageLoader);
		}
	}
	
	private void initBasics(){
		 // Registers this activity with the JS bridge before anything else, so bridge calls during
		 // startup can reach it.
		 FendeDexClientJSBridge.setHomeActivity(this);
		 app=(FendeDexClientApplication)getApplication();
		 prefs=getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE);
		 density=getResources().getDisplayMetrics().density;
	}
	
	private void registerReceivers(){
		// The current network type is stored before the connectivity receiver is registered, so
		// app.getNetType() is valid even if no change broadcast ever arrives.
		app.setNetType(NetTypeDetector.getNetType(HomeActivity.this));
		connectivityReceiver= new NetworkStateReceiver(this);
		registerReceiver(connectivityReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    packageReceiver = new PackageChangeReceiver(this);
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(android.content.Intent.ACTION_PACKAGE_ADDED);
	    filter.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
	    // Package added and removed broadcasts carry a package: data URI, and without this scheme
	    // the filter would match none of them.
	    filter.addDataScheme("package");
	    registerReceiver(packageReceiver, filter);
	}
	
	private void bindMenuButtons(){
		menuLayout = findViewById(R.id.llMenu);
		findViewById(R.id.btnSettings).setOnClickListener(this);
		findViewById(R.id.btnAbout).setOnClickListener(this);
		findViewById(R.id.btnExit).setOnClickListener(this);
	}
	
	/**
	 * The splash swallows all touches through TouchBlocker; the menu background area closes the
	 * menu when touched (see onTouch). The three pages are inflated without a parent and attached
	 * later in initPager.
	 */
	private void initViews(){
		splashView =findViewById(R.id.splash);
		splashView.setOnTouchListener(TouchBlocker.getInstance());
		menuBackgroundArea = findViewById(R.id.bgMenuArea);
		menuBackgroundArea.setBackgroundDrawable(new BitmapDrawable());
		menuBackgroundArea.setOnTouchListener(this);
		progressIndicator=(ProgressIndicator) findViewById(R.id.progressIndicator);
		fendedexPage = (CustomView) getLayoutInflater().inflate(R.layout.home_fendedex, null);
		downloadPage = (CustomView) getLayoutInflater().inflate(R.layout.home_download, null);
		searchPage= (CustomView) getLayoutInflater().inflate(R.layout.home_searchgame, null);
	}
	
	private void initTopNav(){
		topNav = (RadioGroup) findViewById(R.id.rgTopNav);
		topNav.setOnCheckedChangeListener(this);
		topFendeDexButton= (RadioButton) topNav.findViewById(R.id.rbTopFendeDex);
		topSearchButton= (RadioButton) topNav.findViewById(R.id.rbTopSearch);
		topDownloadButton = (RadioButton) topNav.findViewById(R.id.rbTopDownload);
		mainMenuButton=(Button) findViewById(R.id.btnMainMenu);
		mainMenuButton.setOnClickListener(this);
	}
	
	/**
	 * Child order fixes the screen indices used everywhere else: 0 search, 1 home, 2 download.
	 */
	private void initPager(){
		pagerLayout=(FendeDexPagerLayout)findViewById(R.id.viewPager);
		pagerLayout.setOnPageChangeListener(this);
		pagerLayout.addView(searchPage,0);
		pagerLayout.addView(fendedexPage,1);
		pagerLayout.addView(downloadPage,2);
	}
	
	/**
	 * Runs after the splash task or, on recreation, directly from onCreate. It hides the splash
	 * and progress, leaves full screen, handles the launch intent on the executor, and refreshes
	 * the bottom navigation 10000 ms later.
	 */
	final void finishStartup(){
		progressIndicator.setVisibility(View.GONE);
		splashView.setVisibility(View.GONE);
	    AppUtil.setFullScreen(HomeActivity.this, false);
        ExecutorUtil.execute(new IntentHandlerTask(HomeActivity.this));
        uiHandler.postDelayed(new BottomNavRefreshTask(this),10000);
	}
	
	/**
	 * Skipped when UpgradeService is already running or the auto_check_new_version preference
	 * (default true) is false. The request is made with NetService on the calling thread; a
	 * non-empty reply must contain description and appUrl, and the prompt is then handed to the UI
	 * thread through the application's runOnUiThread.
	 */
	final void checkNewVersion(){
		if(!AppUtil.isServiceRunning(this, UpgradeService.class.getCanonicalName()) && prefs.getBoolean("auto_check_new_version", true)){
			try {
				String appVersionName = AppUtil.getAppVersionName(this);
				String uuid = AppUtil.getUuid(this);
				String channelId = AppUtil.getChannelId(this);
				String sdkVersion = android.os.Build.VERSION.SDK;
				PackageInfo packageInfo=getPackageManager().getPackageInfo(getPackageName(),0);
				JSONObject data = NetService.getUpgrade(appVersionName, uuid, channelId, sdkVersion,packageInfo.versionCode,new HttpGet());
				if(data != null && data.length()>0){
					String des = data.getString("description");
					String appUrl = data.getString("appUrl");
					FendeDexClientApplication.getInstance().runOnUiThread(new ShowMessageCallback(this,des,appUrl));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The EXIT tag makes the first button clear the unexpected-exit preference and finish the
	 * activity.
	 */
	private void showExitDialog() {
		if (messageBox == null)
			messageBox = new MessageBox(this,this);
        messageBox.setTitle("退出");
        messageBox.setButton1Text("退出");
        messageBox.setButton2Text("取消");
        messageBox.setMessage("确定退出聚好玩?");
        messageBox.setMessageTag("EXIT");
        messageBox.showPopup(true);
	}

	/**
	 * Shown with showPopup(false), unlike the other dialogs here, which pass true.
	 */
	private void showAboutDialog() {
		if(messageBox==null)
			messageBox=new MessageBox(this,this);
        messageBox.setTitle("关于");
        messageBox.setButton1Text("确定");
        messageBox.setMessage(getResources().getString(R.string.about));
        messageBox.setMessageTag("ABOUT");
        messageBox.showPopup(false);
	}
	
	/**
	 * The title tag read here is the value showUpgradeDialog stored, passed to the service as the
	 * appUrl extra.
	 */
	private void startUpgradeService(){
        Intent intent=new Intent(this,UpgradeService.class);
        intent.putExtra("appUrl", (String) messageBox.getTitleTag());
        startService(intent);
        Toast.makeText(this,"启动后台下载...",Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true only if a box exists and its dismiss call reports true; back handling treats
	 * that as having closed an open dialog.
	 */
	private boolean isMessageBoxShowing(){
		return messageBox!=null && messageBox.dismiss();
	}
	
	/**
	 * Returns true only when it actually navigates, so the back chain stops here instead of
	 * showing the exit dialog.
	 */
	private boolean goToFendeDexScreen(){
		if(pagerLayout.getCurrentScreen()!=1)
		{
			showScreen(1);
			return true;
		}
		return false;
	}
	
	/**
	 * The button background swaps between the two menu drawables to match the menu's open or
	 * closed state.
	 */
	private void toggleMenu(){
		if (menuLayout.getVisibility() == View.GONE){
			mainMenuButton.setBackgroundResource(R.drawable.top_menu_menubtn1);
			AppUtil.showView(menuLayout);
		}
		else{
			mainMenuButton.setBackgroundResource(R.drawable.top_menu_menubtn);
			AppUtil.hideView(menuLayout);
		}
	}
	
	/**
	 * Returns whether the menu was open, letting the back and touch handlers consume the event
	 * only in that case.
	 */
	private boolean hideMenu(){
		if(menuLayout.getVisibility() == View.VISIBLE) {
			mainMenuButton.setBackgroundResource(R.drawable.top_menu_menubtn);
			AppUtil.hideView(menuLayout);
			return true;	
		}
		return false;
	}
	
	public int getCurrentScreen(){
		return pagerLayout.getCurrentScreen();
	}
	
	/**
	 * Called by the pager when the visible page changes; checking the matching radio button fires
	 * onCheckedChanged, which keeps controller attach and detach in step with swipes.
	 */
	@Override
	public void onIndexSelected(int index){
		switch (index) {
		case 0:
			topSearchButton.setChecked(true);
			break;
		case 1:
			topFendeDexButton.setChecked(true);
			break;
		case 2:
			topDownloadButton.setChecked(true);
			break;
		}
	}
	
	/**
	 * The callback is stored as the title tag, and the ASK tag routes the first button to onOpen
	 * and the second to onClose. A size of 0 or less drops the size from the message.
	 */
	public void askDownloadOnMobile(int size,PopupCallback cb){
        if(messageBox==null)
            messageBox=new MessageBox(this,this);
        messageBox.setTitle("信息");
        messageBox.setButton1Text("确认");
        messageBox.setButton2Text("取消");
        if(size>0){
            messageBox.setMessage("您当前处于非WiFi网络环境, 请求下载文件"+ AppUtil.formatFileSize(size)+", 继续下载吗?");
        }else{
            messageBox.setMessage("您当前处于非WiFi网络环境, 继续下载吗?");
        }
        messageBox.setMessageTag("ASK");
        messageBox.setTitleTag(cb);
        messageBox.showPopup(true);
	}

	/**
	 * With no network it only toasts. On Wi-Fi, or when the none_wifi_alert preference (default
	 * true) is off, it starts the download at once and marks the item state 1. Otherwise it asks
	 * first; a missing size key becomes 0, which gives the message without a size.
	 */
	public void startDownloadWithNetworkCheck(UpgradeListController upgradeController,
			UpgradeItemState holder, PackageInfo packageInfo,
			JSONObject apkInfo, String pkgName) {
		NetType networkState = app.getNetType();
    	if (networkState == NetType.UNAVAILABLE) {
             Toast.makeText(this, "请确认开启网络连接后重试.", Toast.LENGTH_SHORT).show();
    	} else if (networkState == NetType.WIFI||!AppUtil.getPrefBoolean(this, "none_wifi_alert",true))
    	{
    		startDownloadTask(packageInfo, apkInfo, pkgName);
    		upgradeController.setItemState(holder,(byte) 1);
    	}else {
			try {
				int size=apkInfo.has("size")?apkInfo.getInt("size"):0;
				askDownloadOnMobile(size, new UpgradeConfirmCallback(this,packageInfo,apkInfo,pkgName,upgradeController,holder));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void addDownloadTask(DownloadTask downloadTask){
		downloadController.addTask(downloadTask);
	}
	
	/**
	 * The same game JSON goes to both the home and search controllers, whichever page is visible.
	 */
	public void showGameInfo(String gameJson) {
		fendedexController.showGameInfo(gameJson);
		searchController.showGameInfo(gameJson);
	}

	/**
	 * The LaunchAppListener stored as title tag is cast to PopupCallback and opened when the first
	 * button is pressed under the START_APP tag.
	 */
	public void confirmRunApp(String launchIntent,String appName) {
        if(messageBox==null)
        	messageBox=new MessageBox(this,this);
        messageBox.setTitle("运行应用");
        messageBox.setButton1Text("运行");
        messageBox.setButton2Text("放弃");
        messageBox.setMessage("确定运行「"+appName+"」吗?");
        messageBox.setMessageTag("START_APP");
        messageBox.setTitleTag(new LaunchAppListener(this,launchIntent));
        messageBox.showPopup(true);
	
	}

	


	/**
	 * The spinner is created once with a cancel label and reused; the flag is passed straight to
	 * showPopup.
	 */
	public void showWaitDialog(String msg,boolean b) {
		if(waitDialog==null)
			waitDialog=new SpinningPopup(this,this,"取消");
		waitDialog.setMessage(msg);
		waitDialog.showPopup(b);
	}
	
	public void setPagerTouchScroll(boolean b){
		pagerLayout.setEnableTouchScrollForViewPager(b);
	}

	/**
	 * Opening the search popup also sets touchScrollEnabled to true.
	 */
	public void showSearchPopup() {
		searchController.showSearchPopup();
		setTouchScrollEnabled(true);
	}

	/**
	 * The file path is kept as the title tag and later read back by startUpgradeService.
	 */
	public void showUpgradeDialog(String des,String filePath){
 	   if(messageBox==null)
			messageBox=new MessageBox(this,this);
        messageBox.setTitle("版本升级");
        messageBox.setButton1Text("立即升级");
        messageBox.setButton2Text("取消升级");
        messageBox.setMessage( des);
        messageBox.setMessageTag("UPGRADE");
        messageBox.setTitleTag(filePath);
        messageBox.showPopup(true);
	}

	public void setTouchScrollEnabled(boolean b){
		touchScrollEnabled=b;
	}
	
	/**
	 * Restores and clears in one step, so a second call does nothing until pendingScreen is set
	 * again.
	 */
	public void restorePendingScreen() {
		if (pendingScreen != -1) {
			showScreen(pendingScreen);
			pendingScreen = -1;
		}
	}
	
   /**
    * The installed package is looked up first in the application's cache, then through
    * PackageManager. If it is already installed, a wait dialog is shown and PackageScanTask
    * examines the APK in the background; otherwise the installer starts directly. apkFilePath is
    * stored on the activity first.
    */
   public void installPendingPackage(String pkgName,String apkFilePath) {
        this.apkFilePath = apkFilePath;
        PackageInfo packageInfo=null;
        UpgradeInfo item= app.getInstalledApp(pkgName);
        if(item!=null)
        	packageInfo=item.packageInfo;
        if(packageInfo==null)
			try {
				packageInfo = getPackageManager().getPackageInfo(pkgName,0);
			} catch (PackageManager.NameNotFoundException e) {}
        if (packageInfo!=null)
        {
        	showWaitDialog("正在检查安装包,请稍候...", false);
            ExecutorUtil.execute(new PackageScanTask(HomeActivity.this, packageInfo,apkFilePath,pkgName));
        }else{
     		installApk(apkFilePath);
        }
	}
	   

	public void dismissWaitDialog() {
		if(waitDialog!=null)	
			waitDialog.dismiss();
	}
	   
	public DownloadPanel getDownloadController(){
		return downloadController;
	}
	
	/**
	 * Request code 4104 carries speech recognizer results; only RESULT_OK with at least one phrase
	 * reaches the search controller, and an empty list shows a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 4104:
			if (resultCode == RESULT_OK) {
		    	 ArrayList<String> thingsYouSaid=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    	 if(thingsYouSaid.size()>0){
		    		 searchController.showVoiceResults(thingsYouSaid);
		    	 }else{
		    		 Toast.makeText(this, "对不起，无法识别您的语音...", Toast.LENGTH_LONG).show();
		    	 }
		      }
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The old page is detached before the new one is attached, so at most one controller is
	 * attached at a time. The ids map to screens 0, 1 and 2 in the pager's child order.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		this.currentPage.onDetach();
		switch (checkedId) {
		case R.id.rbTopSearch:  		
			showScreen(0);
			this.searchController.onAttach();
			this.currentPage = this.searchController;
			break;
		case R.id.rbTopFendeDex:  		
			showScreen(1);
			this.fendedexController.onAttach();
			this.currentPage = this.fendedexController;
			break;
		case R.id.rbTopDownload:
			showScreen(2);
			this.downloadController.onAttach();
			this.currentPage = this.downloadController;
			break;
		}
	}

	/**
	 * The menu buttons close the menu before acting. The first dialog button's action depends on
	 * the message tag of the shared box; the second button only dismisses, except that ASK also
	 * notifies the stored callback.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMainMenu:
			toggleMenu();
			break;
		case R.id.btnSettings:
			hideMenu();
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.btnAbout:
			hideMenu();
			showAboutDialog();
			break;
		case R.id.btnExit:
			hideMenu();
			showExitDialog();
			break;
		case R.id.messageBoxBtn1:
			messageBox.dismiss();
			if ("EXIT".equals(messageBox.getMessageTag())) {
				// commit() writes synchronously, so the flag is saved before finish() runs.
				prefs.edit().putBoolean("pref_exits_unexpectedly_mark", false).commit();
				finish();
			} else if ("ASK".equals(messageBox.getMessageTag())) {
				((PopupCallback) messageBox.getTitleTag()).onOpen();
			} else if ("UPGRADE".equals(messageBox.getMessageTag())) {
				startUpgradeService();
			} else if ("START_APP".equals(messageBox.getMessageTag())) {
				((PopupCallback) messageBox.getTitleTag()).onOpen();
			} else if("REMOVEAPP".equals(messageBox.getMessageTag())){
				uninstallPackage(messageBox.getTitleTag().toString());
			}
			break;
		case R.id.messageBoxBtn2:
			messageBox.dismiss();
			if ("ASK".equals(messageBox.getMessageTag())) {
				((PopupCallback) messageBox.getTitleTag()).onClose();
			}
			break;
		}
	}
	/**
	 * The order matters: initBasics sets app and prefs, initViews inflates pages, initControllers
	 * needs both, and the pager and nav bind to the controllers. Only a fresh start (no saved
	 * state) goes full screen and runs the splash delay; a recreation finishes startup
	 * immediately.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableHardwareAcceleration();
		if(savedInstanceState==null)
			AppUtil.setFullScreen(this,true);
		long startTime=System.currentTimeMillis();
		setContentView(R.layout.home);
        initBasics();
		ensureImageLoader();
		initViews();
		initControllers(savedInstanceState);
		initTopNav();
		initPager();
		bindMenuButtons();
		registerReceivers();
		if(savedInstanceState==null)
				runStartupTask(startTime);
		else
			finishStartup();
		// Created here so that onResume and onPause can use CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
	}
	
	/**
	 * Receivers are unregistered only if registration got that far, which avoids an error when it
	 * did not.
	 */
	@Override
	protected void onDestroy() {
		if(connectivityReceiver!=null)
			unregisterReceiver(connectivityReceiver);
		if(packageReceiver!=null)
			unregisterReceiver(packageReceiver);
		fendedexController.onPause();
		downloadController.onPause();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are swallowed while the splash screen is shown.
		if(splashView.getVisibility() == View.VISIBLE)
			return true;
		// The checks run in order and stop at the first that consumes back: open dialog, open
		// menu, the current page's own back handling, then returning to the home screen. For
		// example, on screen 2 with nothing open and the download panel not consuming back, the
		// pager snaps to 1; only on screen 1 with nothing to consume does the exit dialog appear.
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			int currentPage=pagerLayout.getCurrentScreen();
			boolean consumed=isMessageBoxShowing() || hideMenu() ||
				(currentPage== 1&& fendedexController.handleBack()) ||
				(currentPage==2&&downloadController.handleBackPressed())||
				(currentPage==0&&searchController.handleBack())||
				goToFendeDexScreen();
			if(!consumed)
				showExitDialog();
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
			boolean b=true;
        	switch (pagerLayout.getCurrentScreen()) {
			case 0:
				b=searchController.shouldShowMenu();
				break;
			case 1:
				b=fendedexController.shouldShowMenu();
				break;
			case 2:
				b=downloadController.shouldShowMenu();
				break;
			}
			if(b){
				toggleMenu();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The default tab is the home screen (1); downloadAction 1 selects the upgrade list in the
	 * download panel, and anything else selects the download list.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showScreen(intent.getIntExtra("defaultTabIndex",1));
		if(intent.getIntExtra("downloadAction", 0)==1){
			downloadController.onCheckedChanged(null, R.id.rbBottomNavUpgrade);
		}else{
			downloadController.onCheckedChanged(null, R.id.rbBottomNavDownload);
		}
		if(intent.getStringExtra("action")!=null){
            String actionJson=intent.getStringExtra("action");
            try {
                String param=new JSONObject(actionJson).optString("param",null);
                if(param!=null){
                    if(!param.startsWith("file:")&&!param.startsWith("http:")&&!param.startsWith("https:"))
                        param="file://"+ getFilesDir().getAbsolutePath()+"/html/"+param;
                      showScreen(1);
	                  fendedexController.handleUrl(param);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		// Install requests are ignored when the intent is replayed from recent history, so
		// reopening the app does not reinstall the same file.
		if("install".equals(intent.getStringExtra("request"))&&((intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0)){
		     installPendingPackage(intent.getStringExtra("pkgName"),intent.getStringExtra("apkFilePath"));
		}
	}

	/**
	 * Controllers are torn down only when the activity is actually finishing, not on an ordinary
	 * pause. Cookie syncing stops while paused and restarts in onResume.
	 */
	@Override
	protected void onPause() {
		if (isFinishing()) {
			fendedexController.onDestroy();
			downloadController.onDestroy();
		}
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Attached to the menu background area: it consumes the touch only when it closed an open
	 * menu, so other touches pass through.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return hideMenu();
	}

	/**
	 * Any touch the views don't handle closes the menu before default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideMenu();
		return super.onTouchEvent(event);
	}

	

}
