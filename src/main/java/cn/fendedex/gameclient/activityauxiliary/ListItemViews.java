/*
 * Holds the widgets of one download list row, together with the panel that owns the row.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListItemViews
{
	public CheckBox checkBox;
	public ImageView icon; 
	public TextView title;
	public TextView subtitle;
	public TextView status; 
	public ProgressBar progressBar;
	public Button actionButton; 
	
	final DownloadPanel panel;

	public ListItemViews(DownloadPanel panel)
	{
		this.panel = panel;
	}
	
}
