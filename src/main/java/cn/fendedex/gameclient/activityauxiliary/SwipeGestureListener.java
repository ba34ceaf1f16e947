/*
 * Gesture listener for the custom list view that claims flings and scrolls unless they are mostly
 * vertical.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	final CustomListView listView;

	SwipeGestureListener(CustomListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float minVelocity = 20;

		// Returning true consumes the event: vx 100 with vy 110 is consumed, while vy 120 reaches
		// the 20 margin and is left to the list.
		return !(Math.abs(velocityY) >= Math.abs(velocityX) + minVelocity);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float minVelocity = 20;

		return !(Math.abs(distanceY) >= Math.abs(distanceX) + minVelocity);
	}
}
