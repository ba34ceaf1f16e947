/*
 * Watches the download directory. Deleting a file in it pops the matching database record and
 * broadcasts that record's package name and version code. Deleting the directory itself replaces
 * the application's observer with a new one on the same path.
 */
package cn.fendedex.gameclient;

import android.content.Intent;
import android.os.FileObserver;

import cn.fendedex.gameclient.util.AppUtil;

class DownloadDirObserver extends FileObserver
{
	private String dirPath;
	final FendeDexClientApplication app;
	
	public DownloadDirObserver(FendeDexClientApplication app, String dirPath, int mask)
	{
		super(dirPath, mask);
		
		this.app = app;
		this.dirPath = dirPath;
	}

	@Override
	public void onEvent(int event, String path)
	{
		switch(event)
		{
		case FileObserver.DELETE:
			String[] t = app.dbHelper.popByDestPath(dirPath + "/" + path);
			
			if(t != null)
			{
				try
				{
					Intent i = new Intent("delete_downloaded_package");
					i.putExtra("pkgName", t[0]);
					// A non-numeric version code makes parseInt throw, and the empty catch then
					// skips the broadcast.
					i.putExtra("versionCode", Integer.parseInt(t[1]));
					app.sendBroadcast(i);
				}
				catch(Exception ex) {}
			}
			break;
			
		case FileObserver.DELETE_SELF:
			AppUtil.getApkDir(app);
			
			// The watched directory is gone: watch it again from scratch
			app.downloadDirObserver.stopWatching();
			app.downloadDirObserver = new DownloadDirObserver(app, dirPath, FileObserver.DELETE | FileObserver.DELETE_SELF);
			app.downloadDirObserver.startWatching();
		}
	}
}
