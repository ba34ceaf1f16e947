/*
 * Starts and stops the progress indicator's drawing thread as the screen turns on and off. On
 * screen-on it starts a new thread only if the view is shown and no thread is running. On
 * screen-off it stops a running thread and blocks until that thread has ended.
 */
package cn.fendedex.gameclient.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class IndicatorScreenReceiver extends BroadcastReceiver {
	final ProgressIndicator indicator;

	IndicatorScreenReceiver(ProgressIndicator indicator) {
		this.indicator = indicator;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			if (this.indicator.isShown()
					&& (this.indicator.thread == null || !this.indicator.thread.running))
				this.indicator.startThread(this.indicator.getHolder());
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)
				&& this.indicator.thread != null
				&& this.indicator.thread.running)
			this.indicator.stopThread();
	}
}
