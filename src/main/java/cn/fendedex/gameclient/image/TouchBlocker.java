package cn.fendedex.gameclient.image;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swallows every touch, so nothing under the splash reacts while it shows.
 */
public class TouchBlocker implements View.OnTouchListener {
	private static final TouchBlocker instance = new TouchBlocker();

	public static TouchBlocker getInstance() {
		return instance;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
