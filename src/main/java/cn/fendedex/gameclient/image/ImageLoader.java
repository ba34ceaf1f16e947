/*
 * Downloader that queues image fetches for web views onto five worker threads, so load returns at
 * once and at most five fetches per loader run together.
 */
package cn.fendedex.gameclient.image;

import android.webkit.WebView;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.download.HttpDownloader;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader extends HttpDownloader
{
	FendeDexClientApplication app = FendeDexClientApplication.getInstance();
	
    // 线程池   
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	
	public void load(URI uri, WebView view) 
    {
		executor.execute(new ImageFetchTask(this, uri, view));
    }
}
