/*
 * Receives download progress, completion and failure events from NetService.downloadFile.
 */
package cn.fendedex.gameclient.net;

public interface DownloadCallback {
    void onComplete();
    void onProgress(long downloadedBytes, long totalBytes);
    void onError(Exception e);
}
