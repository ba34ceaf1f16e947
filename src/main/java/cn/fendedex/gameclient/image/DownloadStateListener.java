/*
 * Callbacks that a download reports to. Each one names its task by package name and version code.
 * Progress carries the downloaded and total byte counts, and the icon callback carries a path
 * string.
 */
package cn.fendedex.gameclient.image;

public interface DownloadStateListener
{
    public void onDownloadTotalKnown(String pkgName,int versionCode,long fileLength);
    public void onDownloadProgress(String pkgName,int versionCode,long downloaded,long total);
    public void onIconDownloaded(String pkgName,int versionCode,String iconPath);
    public void onDownloadPaused(String pkgName,int versionCode);
    public void onDownloadStarted(String pkgName,int versionCode);
    public void onDownloadCancelled(String pkgName,int versionCode);
    public void onDownloadComplete(String pkgName,int versionCode);
    public void onDownloadFailed(String pkgName,int versionCode);
}
