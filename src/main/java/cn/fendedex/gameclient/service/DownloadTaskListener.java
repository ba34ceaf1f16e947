/*
 * Receives the callbacks of one package download and mirrors them to a progress notification, the
 * DownloadDao, the service's DownloadStateListeners and the webviews. Construction posts the
 * initial 0% notification, so each started download creates a new listener. Completion removes the
 * downloader, launches installation and moves the queue on. Failure does the same bookkeeping
 * without installing, unless the whole file arrived.
 */
package cn.fendedex.gameclient.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.net.http.DownloadListener;
import cn.fendedex.gameclient.net.http.FileDownloader;
import cn.fendedex.gameclient.image.DownloadStateListener;

/**
 * apk 下载回调：更新通知栏和数据库，通知监听者，
 * 完成后启动安装并处理队列中的下一个下载请求。
 */
class DownloadTaskListener implements DownloadListener {

    /**
     * The notification id is the package name's hash code, so versions of one package share a
     * notification. DownloadService cancels notifications by this id on pause and cancel.
     */
    int notificationId, versionCode; 
    final DownloadService service;
    Notification notification;
	
	public DownloadTaskListener(DownloadService service,String pkgName, int versionCode,
			 String appName ){
		this.service = service;
		lastPercent  = 0;
		this.pkgName = pkgName;
		this.appName = appName;
		this.notificationId = pkgName.hashCode();
		this.versionCode = versionCode;
	    // Rebuilds the service's shared contentIntent with FLAG_UPDATE_CURRENT, so every download
	    // notification opens HomeActivity with homeIntent's extras.
	    service.contentIntent = PendingIntent.getActivity(service, 1,service.homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification = new Notification();
 		notification.contentView=new RemoteViews(service.getPackageName(), R.layout.download_remoteview);
 		notification.contentView.setTextViewText(R.id.content_view_text1, "开始下载：0%");
 		notification.contentView.setProgressBar(R.id.content_view_progress, 100, 0, false);

 		notification.icon = R.drawable.icon; // 托盘图标
 		
	    notification.tickerText = new StringBuilder(String.valueOf(appName)).append(" 开始下载").toString();
	    notification.contentIntent = service.contentIntent;
 		service.notificationManager.notify(notificationId, notification);
 		
	}
    	
    String pkgName;
    String appName;
    
    /**
     * Last percentage shown, so onProgress redraws only after a rise of at least 5 points.
     */
    int lastPercent;
    
 
	@Override
	public void onStart() {
		service.logMessage("onConnect: " + pkgName);		
	}

	@Override
	public void onTotalKnown(long totalLength) {    	
    	for(int i = 0;i < service.listeners.size();i++){
    		((DownloadStateListener)service.listeners.get(i)).onDownloadTotalKnown(pkgName,versionCode, totalLength);
    	}
    	// Stores the total with state 1 and passes -1 for the downloaded count.
    	service.taskStore.updateProgress(pkgName, versionCode, -1, totalLength, 1);
	}
	@Override
	public void onComplete(long fileLength, long totalLength) {
		
		//上报参数
    	for(int i = 0;i < service.listeners.size();i++){
    		((DownloadStateListener)service.listeners.get(i)).onDownloadComplete(pkgName, versionCode);
    	}
    	
	    // The DAO and the webviews are updated before removeDownloadTask frees the slot.
	    // launchInstall then opens the installer and starts the next queued download.
	    service.notificationManager.cancel(notificationId);
	    service.taskStore.updateProgress(pkgName, versionCode, fileLength,totalLength, 3);
	    service.reportInstallState(pkgName, 1, versionCode);
	    FileDownloader req = service.removeDownloadTask(pkgName, versionCode);
	    service.launchInstall(pkgName, versionCode, appName, req);

	}


	@Override
	public void onFailure(long fileLength, long totalLength,
			Exception ex) {
		
		// A transfer that reached its full length counts as success, e.g. 4096 of 4096 goes to
		// onComplete; 0 of 0 does not.
		if(fileLength > 0 && fileLength == totalLength){ //下载完成，但抛出异常
			onComplete(fileLength, totalLength);
			return;
		}
		
   		for(int i = 0;i < service.listeners.size();i++){
    		((DownloadStateListener)service.listeners.get(i)).onDownloadFailed(pkgName, versionCode);
    	}
		
   		notification.tickerText = new StringBuilder(String.valueOf(appName)).append(" 下载失败").toString();
 		notification.contentView.setTextViewText(R.id.content_view_text1, "下载失败，请确认网络正常后重试.");
 		
 		notification.flags |= Notification.FLAG_AUTO_CANCEL;
 		notification.contentView.setViewVisibility(R.id.content_view_progress, View.GONE);
 		service.notificationManager.notify(notificationId, notification);

		
		// Zero lengths are stored as -1; the failed task also frees its slot for the next queued
		// download.
		service.taskStore.updateProgress(pkgName, versionCode, 
				fileLength == 0 ? -1 : fileLength,totalLength == 0 ? -1 : totalLength,4);
		service.broadcastStatus(pkgName, versionCode,"4");
    	service.removeDownloadTask(pkgName, versionCode);
        service.startNextQueuedTask();
	}

	@Override
	public void onProgress(long progress, long totalLength) {

		for(int i = 0;i < service.listeners.size();i++){
    		((DownloadStateListener)service.listeners.get(i)).onDownloadProgress(pkgName, versionCode,progress, totalLength);
    	}
		
		if(totalLength > 0){
		   // Multiplying before dividing keeps small fractions. E.g. 30,000 of 200,000 gives 15,
		   // and if lastPercent is 10 the notification is redrawn; 14 would be skipped.
		   int percent = (int)(progress * 100/ totalLength);
	       if(percent - lastPercent >= 5){
	    		notification.contentView.setTextViewText(R.id.content_view_text1, new StringBuilder(String.valueOf(appName)).append("下载中：").append(percent).append("%").toString());
	    		notification.contentView.setProgressBar(R.id.content_view_progress, 100, percent, false);
	    		lastPercent = percent;
	    		service.notificationManager.notify(notificationId, notification);
	       }
		}
		
	}

}
