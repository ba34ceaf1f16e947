package cn.fendedex.gameclient.service;

import cn.fendedex.gameclient.net.http.FileDownloader;

/**
 * 正在下载的图标
 * 
 */
class PendingDownload {

	public String packageName;
	public int iconId;
	public FileDownloader request;
	final DownloadService service;

	public PendingDownload(DownloadService service, String packageName, int iconId, FileDownloader request) {
		this.service = service;
		this.packageName = packageName;
		this.iconId = iconId;
		this.request = request;
	}
}
