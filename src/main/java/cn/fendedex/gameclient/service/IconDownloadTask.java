/*
 * Tracks one icon download for a package name and version code and receives the HTTP downloader's
 * callbacks. On completion it removes its entry from the service's iconDownloads map, moves the
 * temporary file to the save path and calls onIconDownloaded on each listener in the service's
 * listeners list. On failure it removes the entry and, while retries remain, asks the service to
 * start the download again with this same task.
 */
package cn.fendedex.gameclient.service;

import java.io.File;

import cn.fendedex.gameclient.image.DownloadStateListener;
import cn.fendedex.gameclient.net.http.DownloadListener;

/**
 * 下载图标异步任务处理
 * 
 */
class IconDownloadTask implements DownloadListener {

	String packageName;
	int versionCode;
	String iconUrl;
	String tempPath;
	String savePath;
	// 剩余重试次数
	int retriesLeft;
	final DownloadService service;

	public IconDownloadTask(DownloadService service, String packageName, int versionCode, String iconUrl,
			String tempPath, String savePath) {
		this.service = service;
		// onFailure decrements before testing >= 0, so failures seen with 3, 2 and 1 left restart
		// the download and the fourth failure, which leaves -1, does not.
		this.retriesLeft = 3;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.iconUrl = iconUrl;
		this.tempPath = tempPath;
		this.savePath = savePath;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onProgress(long loaded, long total) {
	}

	@Override
	public void onTotalKnown(long total) {
	}

	@Override
	public void onComplete(long loaded, long total) {
		// The key is built from the package name and version code this task was created with, so
		// it matches the entry for this download.
		service.iconDownloads.remove(service.getFileKey(packageName, versionCode));
		new File(tempPath).renameTo(new File(savePath));
		// Every registered listener is cast to DownloadStateListener and told the final path.
		for (int i = 0; i < service.listeners.size(); i++) {
			((DownloadStateListener) service.listeners.get(i)).onIconDownloaded(
					packageName, versionCode, savePath);
		}
		service.logMessage("completed downloading icon: " + savePath);
	}

	@Override
	public void onFailure(long loaded, long total, Exception error) {
		service.iconDownloads.remove(service.getFileKey(packageName, versionCode));
		if(--retriesLeft >= 0){
			// This task object is passed back in, so its already decremented retriesLeft carries
			// over to the next attempt.
			service.startImageDownload(packageName, versionCode, iconUrl, savePath, this);
		}
		// The stack trace and log line are written on every failure, including those that are
		// retried.
		error.printStackTrace();
		service.logMessage("error downloading icon: " + savePath);
	}
}
