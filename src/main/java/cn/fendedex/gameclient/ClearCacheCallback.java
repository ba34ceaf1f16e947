/*
 * UI-thread end step of ClearCacheTask. It shows a completion toast while the app process is
 * running, then enables the clear-cache button again.
 */
package cn.fendedex.gameclient;

import android.widget.Toast;

import cn.fendedex.gameclient.handler.Task;
import cn.fendedex.gameclient.util.AppUtil;

class ClearCacheCallback implements Task {
	final ClearCacheTask task;

	ClearCacheCallback(ClearCacheTask task) {
		this.task = task;
	}

	public void run() {
		if (AppUtil.isProcessRunning(task.activity,task.activity.getPackageName())) {
			Toast.makeText(task.activity.getApplicationContext(), "清除缓存完成", Toast.LENGTH_SHORT).show();
		}
		// Enabled in every case, which undoes the disable done in SettingsActivity.onClick.
		task.activity.clearCacheButton.setEnabled(true);
	}
}
