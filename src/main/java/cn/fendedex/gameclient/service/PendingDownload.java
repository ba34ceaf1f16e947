/*
 * Holds a paused FileDownloader request with the package name and version code it belongs to and
 * the owning service, waiting to be resumed; it has no behaviour of its own.
 */
package cn.fendedex.gameclient.service;

import cn.fendedex.gameclient.net.http.FileDownloader;

/**
 * 排队等待恢复的暂停下载
 * 
 */
class PendingDownload {

	public String packageName;
	public int versionCode;
	public FileDownloader request;
	final DownloadService service;

	public PendingDownload(DownloadService service, String packageName, int versionCode, FileDownloader request) {
		this.service = service;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.request = request;
	}
}
