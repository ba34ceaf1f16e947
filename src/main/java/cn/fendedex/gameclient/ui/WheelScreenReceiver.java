/*
 * Screen on and off receiver for SpinningWheel. On screen-on it starts a new drawing thread only
 * when the wheel is shown and no thread is running. On screen-off it stops a running thread and
 * blocks until it exits, so the wheel does not redraw while the screen is off.
 */
package cn.fendedex.gameclient.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WheelScreenReceiver extends BroadcastReceiver {
	final SpinningWheel wheel;

	WheelScreenReceiver(SpinningWheel wheel) {
		this.wheel = wheel;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (this.wheel.isShown()
					&& (this.wheel.thread == null || !this.wheel.thread.running)) {
				this.wheel.startThread(this.wheel.getHolder());
			}
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)
				&& this.wheel.thread != null && this.wheel.thread.running) {
			this.wheel.stopThread();
		}
	}
}
