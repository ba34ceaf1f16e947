/*
 * Progress callbacks for one download; loaded and total are byte counts, and total is zero while
 * unknown.
 */
package cn.fendedex.gameclient.net.http;

public interface DownloadListener {
    public void onStart();
    public void onTotalKnown(long total);
    public void onComplete(long loaded, long total);
    public void onFailure(long loaded, long total, Exception ex);
    public void onProgress(long loaded, long total);
}
