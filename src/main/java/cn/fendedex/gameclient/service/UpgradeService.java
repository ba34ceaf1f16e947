/*
 * Downloads an app update once per service instance. onCreate posts notification 0, which opens
 * HomeActivity, and the first start command hands the appUrl extra to an UpgradeTask. Later start
 * commands only show a toast, and a missing URL cancels the notification and stops the service.
 */
package cn.fendedex.gameclient.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.R;

public class UpgradeService extends Service {
	
	NotificationManager notificationManager;
	Notification notification;
	PendingIntent contentIntent;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		contentIntent = PendingIntent.getActivity(this, 0,intent, 0);		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = "开始下载";
		notification.setLatestEventInfo(this, "乐游", "%0", contentIntent);
		notificationManager.notify(0, notification);
	}
	
	/**
	 * Set on the first start command, so a second command does not launch another UpgradeTask.
	 */
	private boolean started;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	 
		if(started){
			Toast.makeText(UpgradeService.this, "已启动后台下载, 请稍候.", Toast.LENGTH_SHORT).show();
		}else{
			started = true;	
			String appUrl = intent.getStringExtra("appUrl");
			if(appUrl == null){
				Toast.makeText(UpgradeService.this, "更新地址出错.", Toast.LENGTH_SHORT).show();
				notificationManager.cancel(0);
				this.stopSelf();
				return Service.START_REDELIVER_INTENT; 
			}
			new UpgradeTask(this).execute(appUrl);
		}

		// START_REDELIVER_INTENT asks the system to redeliver the last intent if the service is
		// killed.
		return Service.START_REDELIVER_INTENT;
	}	
	
}
