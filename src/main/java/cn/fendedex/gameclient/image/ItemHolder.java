/*
 * Pairs a download task with the row views that show it; views stays null until assigned.
 */
package cn.fendedex.gameclient.image;

import cn.fendedex.gameclient.activityauxiliary.ListItemViews;
import cn.fendedex.gameclient.download.DownloadTask;

public class ItemHolder
{
	public DownloadTask downloadTask;
	public ListItemViews views;

	public ItemHolder(DownloadTask downloadTask)
	{
		this.downloadTask = downloadTask;
	}
}
