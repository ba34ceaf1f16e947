/*
 * Plain holder for one download's metadata and progress, filled by the factory and handed to the
 * database helper for saving; its fields line up by name with the columns of download_list_new
 * apart from id and timestamp.
 */
package cn.fendedex.gameclient.download;

public class DownloadTask {
	public int gameId;
    public String pkgName;
	public String appName;
	public String versionName;
	public int versionCode;
	public String downloadUrl;
	public String destFile;
	public String iconUrl;
	public String iconDestFile;
	public String sig;
	public long downloadedBytes;
	public long fileLength;
	/**
	 * A plain int; the value 0 is what a new task starts with.
	 */
	public int state;
    public int gameType;
    public String category;

	public DownloadTask(int gameId, String pkgName,
                        String appName, String versionName, int versionCode, String downloadUrl, String destFile,
			            String iconUrl, String iconDestFile, String sig, long downloadedBytes, long fileLength, int state, int gameType, String category) {
		this.gameId = gameId;
        this.pkgName = pkgName;
        this.appName = appName;
		this.downloadUrl = downloadUrl;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.destFile = destFile;
		this.iconUrl = iconUrl;
		this.iconDestFile = iconDestFile;
		this.sig = sig;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
        this.gameType = gameType;
        this.category = category;
	}

	public DownloadTask(int gameId, String pkgName, String appName, String versionName, int versionCode,
                        String downloadUrl, String destFile, String iconUrl, String iconDestFile, String sig, int gameType, String category) {
		// For a new download, progress, total length and state all start at 0, matching the column
		// defaults in download_list_new.
		this(gameId, pkgName, appName, versionName, versionCode, downloadUrl, destFile, iconUrl, iconDestFile, sig, 0, 0, 0, gameType, category);
	}

}
