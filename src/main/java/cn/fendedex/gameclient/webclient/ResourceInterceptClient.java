/*
 * For file URLs that have a query string and mention an image type, asks the ImageLoader to fetch
 * the image when the local file is missing and a network is available. Subclasses supply the rest
 * of the WebViewClient behaviour.
 */
package cn.fendedex.gameclient.webclient;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.image.ImageLoader;
import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.util.NativeUtil;

import java.net.URI;

public  abstract class ResourceInterceptClient extends WebViewClient {

	private ImageLoader imageLoader;
	private FendeDexClientApplication application;
	
	public ResourceInterceptClient(ImageLoader imageLoader){
		this.application = FendeDexClientApplication.getInstance();
		this.imageLoader = imageLoader;
	}
	
	@Override
    public void onLoadResource(WebView view, String source) {

		if(source.startsWith("file")){
			int index = source.indexOf('?');
			if(index == -1){
				return;
			}
			String tmp = source.toLowerCase();
			if( tmp.contains("png") || tmp.contains("jpg") || 
					tmp.contains("jpeg") || tmp.contains("gif")){
			}else{
				return;
			}
			URI uri = URI.create(source);
			if(NativeUtil.fileExists(uri.getPath())){
				return;
			}
			if(application.getNetType() == NetType.UNAVAILABLE){  //网络不可用时不执行
				return;
			}
			imageLoader.load(uri, view);
		}
	}
}
