/*
 * A list view that first gives each touch to a gesture detector and only falls back to normal list
 * handling when the detector doesn't consume it.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {

	public CustomListView(Context context) {
		super(context);
	}

	private GestureDetector gestureDetector;

	public CustomListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		// Only this constructor creates the detector, so views built with the other constructors
		// skip gesture handling.
		gestureDetector = new GestureDetector(new SwipeGestureListener(this));

		// 禁用渐变效果
		setFadingEdgeLength(0);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(event))
			return true;

		return super.onTouchEvent(event);
	}

}
