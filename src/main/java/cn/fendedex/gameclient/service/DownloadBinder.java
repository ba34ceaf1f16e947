/*
 * Hands bound clients the DownloadService instance that created this binder, for direct calls.
 */
package cn.fendedex.gameclient.service;

import android.os.Binder;

public class DownloadBinder extends Binder {
	public DownloadBinder(DownloadService service){
    	this.service = service;
    }

    final DownloadService service;
    
	public DownloadService getService(){
		return service;
	}

}
