package cn.fendedex.gameclient.activityauxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of the search, home and download pages that the pager holds.
 */
public class CustomView extends LinearLayout {
	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
