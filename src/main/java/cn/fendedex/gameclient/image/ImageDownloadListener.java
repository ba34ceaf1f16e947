/*
 * Listens to one image download and reacts only to its end. On completion it posts a
 * SetImageCallback to the UI thread. On failure it prints the error and deletes the file at
 * filePath.
 */
package cn.fendedex.gameclient.image;

import android.webkit.WebView;

import cn.fendedex.gameclient.net.http.DownloadListener;

import java.io.File;

class ImageDownloadListener implements DownloadListener
{
	final ImageLoader owner;
	private String url;
	private String filePath;
	WebView view;
	
	public ImageDownloadListener(ImageLoader owner, String url, String filePath, WebView view) 
	{
		this.owner = owner;
		this.url = url;
		this.filePath = filePath;
		this.view = view;
	}
	
	@Override
	public void onStart()
	{
		
	}
	
	@Override
	public void onTotalKnown(long totalBytes)
	{
	}
	
	@Override
	public void onProgress(long bytesRead, long totalBytes)
	{
		
	}
	
	@Override
	public void onComplete(long bytesRead, long totalBytes)
	{
		// lastIndexOf keeps the slash, so a URL ending in "/a/b.png" gives "/b.png". A URL with no
		// slash gives -1, and substring then throws.
		String fileName = url.substring(url.lastIndexOf('/'));
		owner.app.runOnUiThread(new SetImageCallback(this, fileName));
	}
	
	@Override
	public void onFailure(long bytesRead, long totalBytes, Exception ex)
	{
		ex.printStackTrace();
    	new File(filePath).delete();
	}
}
