/*
 * Turns upgrade download progress into text for the upgrade task's notification: a percentage when
 * the total size is known, otherwise the kilobytes loaded so far.
 */
package cn.fendedex.gameclient.service;

import cn.fendedex.gameclient.net.DownloadCallback;

/**
 * 升级进度监听器
 * 
 */
class UpgradeProgressListener implements DownloadCallback {

	final UpgradeTask task;

	UpgradeProgressListener(UpgradeTask task) {
		this.task = task;
	}

	/**
	 * @param loaded
	 *            已下载大小
	 * @param total
	 *            总大小
	 */
	@Override
	public void onProgress(long loaded, long total) {
		// Multiplying before dividing keeps integer precision: 512000 of 1024000 gives 50%, while
		// with total 0 a load of 2048 bytes gives 2KB.
		if (total > 0)
			this.task.updateProgress(new String[] { (100 * loaded / total)
					+ "%" });
		else
			this.task.updateProgress(new String[] { (loaded / 1024
					+ "KB") });
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onError(Exception error) {
	}
}
