/*
 * Runs a bound, sticky service that downloads game packages and their icons through one shared
 * HttpDownloader, capping how many package downloads run at once by network type. Start intents,
 * resumed downloads and stored records either start at once or wait in a FIFO queue. A download
 * that finishes, fails, or is paused or cancelled while running calls startNextQueuedTask, which
 * starts the head of that queue. Running and paused downloaders sit in activeTasks keyed by
 * package and version, while activeCount counts only running ones. Every state change goes to the
 * DownloadDao, the registered DownloadStateListeners and all WebViews via broadcastStatus.
 */
package cn.fendedex.gameclient.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.activityauxiliary.UpgradeInfo;
import cn.fendedex.gameclient.bridge.JsBridgeDispatcher;
import cn.fendedex.gameclient.database.DatabaseHelper;
import cn.fendedex.gameclient.database.DownloadDao;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.download.HttpDownloader;
import cn.fendedex.gameclient.net.http.FileDownloader;
import cn.fendedex.gameclient.image.DownloadStateListener;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.net.NetTypeDetector;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.webview.WebViewManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载服务主类。
 * 
 *
 */
public class DownloadService extends Service{

	/**
	 * The last updateProgress argument is 1 when a task starts or is queued, 2 on pause, 3 on
	 * completion and 4 on failure.
	 */
	DownloadDao taskStore;
	
	private HttpDownloader downloader;	
	
	private DatabaseHelper database;
	
	private NetType networkType; //当前网络类型
	
	MessageDigest digest = null;
	
	/**
	 * Counts running package downloads only; icon downloads are never counted. It rises in
	 * startFileDownload and resumeDownloader and falls when a running task is paused or removed.
	 */
	private int activeCount;  //当前下载中的任务数
	synchronized private void addActiveCount(int value){
		activeCount += value;
	}
	synchronized private int getActiveCount(){
		return activeCount;
	}
	/**
	 * Set by updateNetworkState to 5 on WiFi and 1 on any other connected network. It keeps its
	 * old value while the network is unavailable, so it stays 0 if there was no connection at
	 * onCreate.
	 */
	private int taskLimit; //最大同时下载任务数，由于网络的类型变换也会变化
	
	//任务状态：1,下载中或排队 2,暂停 0,不存在
	private final Map activeTasks = new ConcurrentHashMap(); //用来保存下载中,暂停的任务，下载完成则从map中去除
	/**
	 * Holds three kinds of item: raw start Intents, PendingDownload wrappers of paused downloaders
	 * and DownloadTask records from the DAO. Readers dispatch on the runtime type, and every
	 * access synchronizes on the list itself.
	 */
	private final LinkedList queue = new LinkedList(); // 用来保存等待下载的任务
	/**
	 * Key shared by activeTasks, iconDownloads and the getProgressJson output, e.g. "com.a.b" with
	 * version 12 gives "com.a.b_12".
	 */
	String getFileKey(String pkgName, int versionCode){
		return String.format("%s_%d", pkgName, versionCode);
	}
	
	private BroadcastReceiver networkReceiver = new NetworkReceiver(this);

	/**
	 * DownloadStateListener objects, walked by index on every state change; addListener keeps
	 * duplicates out.
	 */
	List listeners = new ArrayList();    
	
	/**
	 * Changing taskLimit here neither starts nor stops downloads; it only affects later
	 * comparisons with getActiveCount.
	 */
	void updateNetworkState(){
		networkType = NetTypeDetector.getNetType(this);
    	if(networkType != NetType.UNAVAILABLE){
    		if(networkType ==  NetType.WIFI){//wifi状态下5个任务同时下载,其它网络状态下1个
    			taskLimit = 5;
    		}else{
    			taskLimit = 1;
    		}
    	}
    	
    	logMessage("Current Network state: " + networkType + ", mCurrentDownloadingTaskLimit: " + taskLimit);		
	}
	/**
	 * Starts at most one item per call, holding the queue lock while it does. It checks neither
	 * taskLimit nor the network, so it relies on the caller having just freed a running slot. A
	 * PendingDownload resumes its existing downloader, a DownloadTask starts a fresh download, and
	 * anything else is taken to be an Intent.
	 */
	void startNextQueuedTask(){
		synchronized (queue) {
			if (queue.size() > 0) {
				Object first = queue.removeFirst();
				if(first instanceof PendingDownload){
					PendingDownload req = (PendingDownload)first;
					resumeDownloader(req.packageName, req.versionCode, req.request, true);
				}else if(first instanceof DownloadTask){
					DownloadTask req = (DownloadTask)first;
					startFileDownload(req.pkgName, req.appName, req.downloadUrl, req.destFile, req.versionCode);
				} else {
					submitIntentTask((Intent)first);
				}
			}
		}
	}


	/**
	 * Starts the icon download first and then the package download; an intent without version_code
	 * is treated as version 0.
	 */
	private void submitIntentTask(Intent intent){
		logMessage("submitDownloadTaskWithIntent called.");
		
    	String pkgName = intent.getStringExtra("pkg_name");
    	String appName = intent.getStringExtra("download_app_name");
    	String downloadUrl = intent.getStringExtra("download_url");
    	String destFile = intent.getStringExtra("download_dest_file");
    	String iconUrl = intent.getStringExtra("download_icon_url");
    	String iconDestFile = intent.getStringExtra("download_icon_dest_file");
    	int versionCode = intent.getIntExtra("version_code", 0);
    	
    	startImageDownload(pkgName, versionCode, iconUrl, iconDestFile, null);
    	
    	startFileDownload(pkgName, appName, downloadUrl, destFile, versionCode);		
	}
	
	
	/**
	 * 通知所有 webview 安装包的下载状态。
	 * @param pkgName
	 * @param versionCode
	 * @param status
	 */
	void broadcastStatus(final String pkgName, final int versionCode, String status){
		// Every WebView of every WebViewManager gets its own WebViewNotifier, and the
		// application's main WebView is then told directly. Nothing is sent when getApplication
		// returns null.
		FendeDexClientApplication app = (FendeDexClientApplication)getApplication();
		if(app != null){
			
			//通知本地的多个 webview调用js
			List<WebViewManager> managers = app.getWebViewManagers();
			for(WebViewManager manager : managers){
				manager.forEachWebView(new WebViewNotifier(DownloadService.this,pkgName, versionCode, status));
			}
			
			//通知大厅webview
			JsBridgeDispatcher.notifyDownloadStateChange(app.getWebView(), pkgName, versionCode, status);
		}		
	}
	
	/**
	 * An icon file modified within the last 86,400,000 ms is reused. For example, one touched 23
	 * hours ago gives diff 82,800,000, so no fetch starts. Otherwise the icon goes to a temporary
	 * file named after the package name's hash code, and the IconDownloadTask receives the final
	 * path. The downloader is kept in iconDownloads so cancelTask can stop it. Any exception,
	 * including one from a null path, is printed and swallowed.
	 */
	void startImageDownload(final String pkgName, int versionCode, String iconUrl, String iconDestFile,IconDownloadTask iconListener) {
		try{
			File file = new File(iconDestFile);
			boolean start = true;
			if(file.exists()){
				long lastModified = file.lastModified();
				long diff = System.currentTimeMillis() - lastModified;
				if(diff <= 24 * 60 * 60 * 1000){//1天
					start = false;
				}
			}
			if(start){
			    File saveDir = AppUtil.getImageDir(this);
				String iconTempFile = saveDir.toString() + "/" + pkgName.hashCode() + ".img";
				FileDownloader f = downloader.fetchAsync(iconUrl, 
						iconTempFile, 
						networkType == NetType.NET_2G_WAP, 
						iconListener != null ? iconListener :new IconDownloadTask(this,pkgName, versionCode, iconUrl, iconTempFile, iconDestFile), null);
				iconDownloads.put(getFileKey(pkgName, versionCode), f );
			}		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Does not check taskLimit itself; callers check it first or reuse a slot that was just freed.
	 * The DownloadTaskListener feeds progress, completion and failure back into this service.
	 */
	private void startFileDownload(final String pkgName, String appName, String downloadUrl, 
			String destFile, int versionCode) {
		logMessage("submitDownloadTask: " + downloadUrl);
		
		try{
			addActiveCount(1);
			FileDownloader f = downloader.fetchAsync(downloadUrl, destFile, networkType == NetType.NET_2G_WAP, 
					new DownloadTaskListener(this,pkgName, versionCode, appName), versionCode);
			activeTasks.put(getFileKey(pkgName, versionCode), f);
			broadcastStatus(pkgName, versionCode, "3");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
		
	/**
	 * The body is empty, so every message passed here is discarded.
	 */
	void logMessage(String message) {
	}


	/**
	 * Each bind returns a new binder whose getService gives clients this instance, e.g. to add
	 * listeners or pause tasks.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		logMessage("onBind called");
		return new DownloadBinder(this);
	}

    
	/**
	 * Shared with DownloadTaskListener, which posts through this manager and rebuilds
	 * contentIntent from homeIntent, so onCreate must have run before any download starts.
	 */
	NotificationManager notificationManager;
	PendingIntent contentIntent;
	Intent homeIntent;


	/**
	 * The user agent is the application's agent, then "; ", then AppUtil's additions. It is set
	 * before start so every request carries it. Reading the network state fixes taskLimit before
	 * the first start command arrives.
	 */
	@Override
	public void onCreate() {
		try {
			logMessage("onCreate starts");
			database = new DatabaseHelper(this);
			taskStore = new DownloadDao(database); 
			
			downloader = new HttpDownloader(5);
			FendeDexClientApplication app = FendeDexClientApplication.getInstance();
			StringBuilder userAgent = new StringBuilder(app.getUserAgent())
					.append("; ");
			AppUtil.appendUserAgent(this, userAgent);
			downloader.setUserAgent(userAgent.toString());
			downloader.start();
			updateNetworkState();
			
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkReceiver, filter);
			
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	
			homeIntent = new Intent(this, HomeActivity.class);			
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			homeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			homeIntent.putExtra("defaultTabIndex", 2);
			homeIntent.putExtra("downloadAction", 0);
			logMessage("onCreate ends");
		} catch (Exception e) { 
			e.printStackTrace(); 
		}		
	}

	/**
	 * Releases the receiver, the downloader and the database in the reverse of onCreate's order.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		downloader.stop();
		database.close();
	}

	/**
	 * A paused registered download is resumed without a webview broadcast, and a running one is
	 * left as it is. A new pair starts now if the network is up and a slot is free; otherwise the
	 * Intent itself is queued, unless an equal entry already waits. Intents without pkg_name are
	 * ignored. START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null){
	    	String packageName = intent.getStringExtra("pkg_name");
	    	int versionCode = intent.getIntExtra("version_code", -1);
	    	if(packageName != null){
	    		FileDownloader request = (FileDownloader)activeTasks.get(getFileKey(packageName, versionCode));
	    		if (request != null) {
	    			if(request.isPaused()){
	    				resumeTask(packageName, versionCode, false);
	    			}
	    		}else{
	    			if(!isQueued(packageName, versionCode)){
		    			// E.g. on WiFi with 5 running, 5 < 5 fails and the Intent is queued.
		    			if(networkType != NetType.UNAVAILABLE && getActiveCount() < taskLimit){
		    				submitIntentTask(intent);
		    			} else {
		    				synchronized (queue) {
		    					queue.add(intent);
		    				}
		    			}
	    			}
	    		}
	    	}
		}
		
		return Service.START_STICKY;
	}
	
    final Map iconDownloads = new ConcurrentHashMap();
	/**
	 * Matches any of the three kinds by package and version; an Intent without version_code
	 * matches -1.
	 */
	private boolean isQueued(String pkgName, int versionCode){
    	synchronized (queue) { 
    		for(Object obj : queue){
	    		if(obj instanceof Intent && pkgName.equals(((Intent)obj).getStringExtra("pkg_name"))
	    			&& versionCode == ((Intent)obj).getIntExtra("version_code", -1)){
	    			return true;
	    		}else if(obj instanceof PendingDownload && pkgName.equals(((PendingDownload)obj).packageName)
	    				&& versionCode == ((PendingDownload)obj).versionCode){
	    			return true;
	    		}else if(obj instanceof DownloadTask && pkgName.equals(((DownloadTask)obj).pkgName)
	    				&& versionCode == ((DownloadTask)obj).versionCode){
	    			return true;
	    		}
	    	}
    	}
		return false;
	}
    private void removeQueuedTask(String pkgName, int versionCode){
    	synchronized (queue) {
		Iterator it = queue.iterator();
		while(it.hasNext()){
			Object obj = it.next();
			if(obj instanceof Intent && pkgName.equals(((Intent)obj).getStringExtra("pkg_name"))
	    			&& versionCode == ((Intent)obj).getIntExtra("version_code", -1)){
				it.remove();
				break;
			}else if(obj instanceof PendingDownload && pkgName.equals(((PendingDownload)obj).packageName)
    				&& versionCode == ((PendingDownload)obj).versionCode){
				it.remove();
				break;
			}else if(obj instanceof DownloadTask && pkgName.equals(((DownloadTask)obj).pkgName)
    				&& versionCode == ((DownloadTask)obj).versionCode){
				it.remove();
				break;
			}
		}
    	}
    }
	/**
	 * Frees a slot only if the downloader was running, since pauseTask already subtracted paused
	 * ones; returns null when nothing was registered.
	 */
	FileDownloader removeDownloadTask(String pkgName, int versionCode){
		FileDownloader request = (FileDownloader)activeTasks.remove(getFileKey(pkgName, versionCode));
		if(request != null && !request.isPaused()){
			addActiveCount(-1);
		}
		return request;
	}
    
    /**
     * 返回下载中及暂停任务的进度
     * @return
     */
    public JSONObject getProgressJson(){
    	// Produces e.g. {"com.a.b_12":{"progress":1024,"fileLength":4096}} for every running or
    	// paused download; merely queued tasks are absent.
    	JSONObject ret = new JSONObject();
    	try{
	    	Iterator it = activeTasks.entrySet().iterator();
	    	while(it.hasNext()){
	    		Map.Entry item = (Map.Entry)it.next();
	    		JSONObject child = new JSONObject();
	    		FileDownloader request = (FileDownloader)item.getValue();
	    		child.put("progress", request.getDownloaded());
	    		child.put("fileLength", request.getTotal());
	    		ret.put((String)item.getKey(), child);
	    	}
    	}catch(JSONException ex){
    		ex.printStackTrace();
    	}
    	return ret;
    }
	/**
	 * Also runs when a task is only queued, so listeners and the DAO already see it as started
	 * while it waits.
	 */
	private void notifyTaskStarted(String pkgName, int versionCode,boolean notify){
		taskStore.updateProgress(pkgName, versionCode, -1, -1, 1);
    	for(int i = 0;i < listeners.size();i++){
    		((DownloadStateListener)listeners.get(i)).onDownloadStarted(pkgName, versionCode);
    	}
    	if(notify){
    		broadcastStatus(pkgName, versionCode, "3");
    	}
	}
    
    /**
     * A registered downloader resumes at once if a slot is free; otherwise it is wrapped in a
     * PendingDownload and queued. With no downloader, the stored record is restarted from its URL
     * through startTask. A pair unknown to both is ignored.
     */
    public void resumeTask(String pkgName, int versionCode,boolean notify){
    	FileDownloader r = (FileDownloader)activeTasks.get(getFileKey(pkgName, versionCode));
    	if(r != null){
    		if(getActiveCount() < taskLimit){
    			removeQueuedTask(pkgName, versionCode);
    			resumeDownloader(pkgName, versionCode, r, notify);
    		}else{
    	  		notifyTaskStarted(pkgName, versionCode,notify);
	    		synchronized (queue) {
	    			queue.add(new PendingDownload(this, pkgName, versionCode, r));
				}
    		}
    	}else{
    		DownloadTask entity = taskStore.findByPkgAndVersion(pkgName, versionCode);
    		if(entity != null){
    			startTask(pkgName, versionCode, entity, notify);
    		}
    	}
    }
    /**
     * If the package download was running, the freed slot goes to the next queued item. The queued
     * entry and the DAO record are then removed, listeners are told, and reportInstallState with
     * state 2 picks the status the webviews get. The notification cast expects every downloader's
     * listener to be a DownloadTaskListener.
     */
    public void cancelTask(String pkgName, int versionCode){    	
    	//首先看图片下载任务
    	FileDownloader r = (FileDownloader)iconDownloads.remove(getFileKey(pkgName, versionCode));
    	if(r != null){
    		r.cancel();
    	}
    	r = removeDownloadTask(pkgName, versionCode);
    	if(r != null){    		
    		r.cancel();
    		DownloadTaskListener download = (DownloadTaskListener)r.getListener();
    		notificationManager.cancel(download.notificationId); //在通知栏取消
    		if(!r.isPaused()){ //运行状态取消，进行进一步执行
    			startNextQueuedTask();
    		}
    	}
    	removeQueuedTask(pkgName, versionCode);//等待队列    	
    	taskStore.deleteDownload(pkgName, versionCode);//数据库  
    	for(int i = 0;i < listeners.size();i++){
     		((DownloadStateListener)listeners.get(i)).onDownloadCancelled(pkgName, versionCode);
     	}
    	reportInstallState(pkgName, 2, versionCode);
	    logMessage("onCancel callbacks ended: " + pkgName);
    }

    /**
     * Same steps as the string overload, using the record's package name and version.
     */
    public void cancelTask(DownloadTask task){
    	String pkgName = task.pkgName;
    	int versionCode = task.versionCode;
    	FileDownloader r = (FileDownloader)iconDownloads.remove(getFileKey(pkgName, versionCode));
    	if(r != null){
    		r.cancel();
    	}
    	r = removeDownloadTask(pkgName, versionCode);
    	if(r != null){    		
    		r.cancel();
    		DownloadTaskListener download = (DownloadTaskListener)r.getListener();
    		notificationManager.cancel(download.notificationId); //在通知栏取消
    		if(!r.isPaused()){ //运行状态取消，进行进一步执行
    			startNextQueuedTask();
    		}
    	}
    	removeQueuedTask(pkgName, versionCode);//等待队列    	
    	taskStore.deleteDownload(pkgName, versionCode);//数据库  
    	for(int i = 0;i < listeners.size();i++){
     		((DownloadStateListener)listeners.get(i)).onDownloadCancelled(pkgName, versionCode);
     	}
    	reportInstallState(pkgName, 2, versionCode);
    	
	    logMessage("onCancel callbacks ended: " + pkgName);
    }
    /**
     * A running downloader is paused, its slot is freed, its byte counts are saved with state 2
     * and the next queued item starts. An already paused one only loses its notification. A task
     * still waiting in the queue is simply dropped from it and marked 2.
     */
    public void pauseTask(String pkgName, int versionCode,boolean notify) {
    	FileDownloader r = (FileDownloader)activeTasks.get(getFileKey(pkgName, versionCode));
    	if(r != null){
    		if(!r.isPaused()){
    			addActiveCount(-1);
	    		r.pause();
	    		taskStore.updateProgress(pkgName, versionCode, r.getDownloaded(), r.getTotal(), 2);
			    startNextQueuedTask();
    		}
    		DownloadTaskListener download = (DownloadTaskListener)r.getListener();
    		notificationManager.cancel(download.notificationId);
    	}  
    	removeQueuedTask(pkgName, versionCode);
		taskStore.updateProgress(pkgName, versionCode, -1, -1, 2);
    	for(int i = 0;i < listeners.size();i++){
    		((DownloadStateListener)listeners.get(i)).onDownloadPaused(pkgName, versionCode);
    	}
    	if(notify){
    		broadcastStatus(pkgName, versionCode, "4");
    	}
    }
	/**
	 * Takes a slot without checking taskLimit, records the start, then resumes the existing
	 * downloader.
	 */
	private void resumeDownloader(final String pkgName, int versionCode, FileDownloader req,boolean notify) {
		addActiveCount(1);
		notifyTaskStarted(pkgName, versionCode,notify);
		req.resume();	
	}    

	/**
	 * Returns 0 when the pair is neither registered nor queued, 1 when it is running or queued,
	 * and 2 when it is registered and paused.
	 */
	public int getTaskState(String pkgName, int versionCode) {
    	FileDownloader r = (FileDownloader)activeTasks.get(getFileKey(pkgName, versionCode));
    	int state = 0;
    	if(r == null){
    		if(isQueued(pkgName, versionCode)){ //在队列
    			state = 1;
    		}else{
    			state = 0;
    		}
    	}else{
    		if(!r.isPaused()){//下载状态
    			state = 1;
    		}else{//暂停 
    			state = 2;
    		}
    	}
    	return state;
    }
    public long[] getTaskProgress(String pkgName,int versionCode){
    	FileDownloader r = (FileDownloader)activeTasks.get(getFileKey(pkgName, versionCode));
    	if(r != null){
    		return new long[]{r.getDownloaded(), r.getTotal()};
    	}
    	return null;
    }
    /**
     * A listener is registered once, however often it is added, so one removeListener undoes it.
     */
    public void addListener(DownloadStateListener listener){
    	if(!listeners.contains(listener))
    		listeners.add(listener);
    }
    public void removeListener(DownloadStateListener listener){
    	listeners.remove(listener);
    }
	/**
	 * With a free slot, any queued copy is dropped and a fresh download starts; otherwise the
	 * record itself joins the queue.
	 */
	private void startTask(String pkgName, int versionCode,DownloadTask task,boolean notify) {
		if( getActiveCount() < taskLimit ){
			removeQueuedTask(pkgName, versionCode);
	  		notifyTaskStarted(pkgName, versionCode,notify);	
			startFileDownload(task.pkgName, task.appName, task.downloadUrl, task.destFile, task.versionCode);
		}else{
	  		notifyTaskStarted(pkgName, versionCode,notify);	
    		synchronized (queue) {
    			queue.add(task);
			}
		}
	}    

	/**
	 * Receives the downloader already removed from activeTasks, and opens HomeActivity with the
	 * APK path only if one was there. The next queued item is started in both cases.
	 */
	void launchInstall(String pkgName ,int versionCode,String appName,FileDownloader req) {
 	
		if(req != null){
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("request", "install");
			intent.putExtra("pkgName", pkgName);	
			intent.putExtra("appName", appName);
			intent.putExtra("versionCode", versionCode);
	 		intent.putExtra("apkFilePath", req.getFile().getAbsolutePath());
			intent.putExtra("defaultTabIndex", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		startNextQueuedTask();
 		
 	}

	
	/**
	 * The installed version is looked up in the application's cache first, then in PackageManager.
	 * For state 2, sent after a cancel, the status is "1" when the installed version is at least
	 * versionCode and "2" when it is older; e.g. installed 12 against 13 gives "2". State 1, sent
	 * after completion, gives "6". With nothing installed, state 2 gives "0" and state 1 gives
	 * "5".
	 */
	void reportInstallState(String pkgName, int state, int versionCode) {

 		FendeDexClientApplication app = (FendeDexClientApplication)getApplication();
 		UpgradeInfo info = null;
 		PackageInfo installed = null ;
 		if(app != null &&  (info = app.getInstalledApp(pkgName)) != null){
 			installed = info.packageInfo;
 		}
 		if(installed== null){
 			try{
 				installed = getPackageManager().getPackageInfo(pkgName,0);
 			}catch(PackageManager.NameNotFoundException ex){
 				
 			}
 		}
 		if(installed != null){
 			if(state == 2){
 				if(installed.versionCode >= versionCode ){
 					broadcastStatus(pkgName, versionCode, "1");
 				}else{
 					broadcastStatus(pkgName, versionCode, "2");
 				}
 			}else if(state == 1){
 				broadcastStatus(pkgName, versionCode, "6");
 			}
 		}else{
 			if(state == 2){
 				broadcastStatus(pkgName, versionCode, "0");
 			}else if(state == 1){
 				broadcastStatus(pkgName, versionCode, "5");
 			}	
 		}
 	}	
    }
