/*
 * Fetches one image on the loader's thread pool. The URI path names the local file, and the text
 * after the first '=' in the query is the remote URL. The download goes through the loader, with a
 * flag set on 2G WAP networks and a listener bound to the web view.
 */
package cn.fendedex.gameclient.image;

import android.webkit.WebView;

import cn.fendedex.gameclient.net.NetType;
import cn.fendedex.gameclient.util.NativeUtil;

import java.io.File;
import java.net.URI;

class ImageFetchTask implements Runnable 
{
	final ImageLoader owner;
    private final URI uri;
    private final WebView view;
   
    ImageFetchTask(ImageLoader owner, URI uri, WebView view)
    {
    	this.owner = owner;
    	
        this.uri = uri;
        this.view = view;
    }

    @Override
    public void run()
    {
        try
        {          	
        	File file = new File(uri.getPath());
        	if(!NativeUtil.fileExists(file.getParent()))
        		file.getParentFile().mkdirs();
        	
            String uriQueryStr = uri.getQuery();
            
            if (uriQueryStr != null)
            { 
            	int eqIndex = uriQueryStr.indexOf('=');
            	// With no '=', indexOf returns -1, so the whole query is used as the URL.
            	String url = uriQueryStr.substring(eqIndex + 1);
            	String filePath = file.getAbsolutePath();
            	
            	owner.fetch(url, filePath, owner.app.getNetType() == NetType.NET_2G_WAP, new ImageDownloadListener(owner, url, filePath, view), null);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
