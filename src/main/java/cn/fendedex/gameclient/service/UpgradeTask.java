/*
 * Downloads an upgrade APK on a background thread and reports on the upgrade service's shared
 * notification. doInBackground downloads the URL passed to execute into _upgrade.apk under the
 * upgrade directory. UpgradeProgressListener sends progress text through updateProgress and
 * publishProgress to showProgress on the UI thread. onPostExecute passes the Boolean result to
 * showResult, which either posts a completion notice and opens the package installer or posts a
 * failure notice, and then stops the service.
 */
package cn.fendedex.gameclient.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import cn.fendedex.gameclient.net.NetService;
import cn.fendedex.gameclient.util.AppUtil;

/**
 * 升级异步任务处理
 * 
 */
class UpgradeTask extends AsyncTask {

	/**
	 * Set in download on the background thread and read in showResult afterwards; it stays unset
	 * only when building the path throws, and then the result is false.
	 */
	private File apkFile;
	final UpgradeService service;

	UpgradeTask(UpgradeService service) {
		this.service = service;
	}

	/**
	 * 执行下载任务
	 * 
	 * @param url
	 *            下载地址
	 * @return Boolean (返回下载任务是否成功) Boolean
	 */
	protected Boolean download(String... url) {
		String address = url[0];
		Boolean ret;

		try {
			this.apkFile = new File(AppUtil.getUpgradeDir(this.service),
					"_upgrade.apk");

			// Any exception, including one from resolving the upgrade directory, becomes false, so
			// showResult still gets a result.
			ret = NetService.downloadFile(address, apkFile,
					new UpgradeProgressListener(this));
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * 展示下载结果 在后台下载成功后执行本方法
	 * 
	 * @param result
	 *            下载结果 void
	 */
	protected void showResult(Boolean result) {
		try {
			if (result) {
				Uri uri = Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				// The installer is started from a Service context rather than an Activity, which
				// Android only allows with FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The defaults are replaced with sound only. Auto-cancel removes the notification
				// when tapped, and tapping it opens the same install intent.
				this.service.notification.defaults = Notification.DEFAULT_SOUND;
				this.service.notification.flags |= Notification.FLAG_AUTO_CANCEL;
				this.service.notification.setLatestEventInfo(this.service,
						"示例游戏", "下载完成.",
						PendingIntent.getActivity(this.service, 0, intent, 0));

				// Id 0 is the same id showProgress uses, so this replaces the progress
				// notification rather than adding a second one.
				this.service.notificationManager.notify(0,
						this.service.notification);

				this.service.startActivity(intent);
			} else {
				this.service.notification.flags |= Notification.FLAG_AUTO_CANCEL;
				this.service.notification.setLatestEventInfo(this.service,
						"示例游戏", "下载失败, 请确认网络正常后重试.",
						this.service.contentIntent);

				this.service.notificationManager.notify(0,
						this.service.notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// In the finally block, so the service stops after success, failure or an exception in
			// the branches above.
			this.service.stopSelf();
		}
	}

	/**
	 * 展示下载进度
	 * 
	 * @param info
	 *            下载信息 void
	 */
	protected void showProgress(String... info) {
		this.service.notification.setLatestEventInfo(this.service,
				"示例游戏", info[0], this.service.contentIntent);
		this.service.notificationManager.notify(0, this.service.notification);
	}

	/**
	 * 供进度监听器发布下载进度
	 * 
	 * @param info
	 *            下载信息 void
	 */
	void updateProgress(String... info) {
		// Called from the listener inside download on the background thread; publishProgress
		// delivers the array to onProgressUpdate on the UI thread.
		this.publishProgress(info);
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Only the first execute argument is used, and it must be the URL string.
		return this.download((String) arg0[0]);
	}

	@Override
	protected void onPostExecute(Object o) {
		this.showResult((Boolean) o);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// The cast holds because updateProgress passes its String[] straight through
		// publishProgress as the values array.
		this.showProgress((String[]) values);
	}
}
