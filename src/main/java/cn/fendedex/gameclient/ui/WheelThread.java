/*
 * Drawing loop for SpinningWheel. Each frame clears the surface, moves the wheel's shared angle on
 * by one step and draws the icon rotated about its centre, then sleeps for the rest of
 * redrawDelay; the loop runs until running is cleared.
 */
package cn.fendedex.gameclient.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

class WheelThread extends Thread {
	// context fields
	final SpinningWheel wheel;
	private SurfaceHolder holder;
	// thread related fields
	volatile boolean running;

	public WheelThread(SpinningWheel wheel, SurfaceHolder holder) {
		this.wheel = wheel;
		this.holder = holder;
		this.setPriority(Thread.MIN_PRIORITY);
		this.setDaemon(true);
	}

	private void drawFrame(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// update frame angle
		if (this.wheel.direction == RotateDirection.RIGHT) {
			this.wheel.angle += this.wheel.rotateDegree;
			// With a 15-degree step the angle goes 345, 360, then 375, which resets to 15, so the
			// range stays from one step up to 360.
			if (this.wheel.angle > 360)
				this.wheel.angle = this.wheel.rotateDegree;
		} else {
			this.wheel.angle -= this.wheel.rotateDegree;
			// Mirrors the wrap for LEFT: past -360 the angle returns to minus one step.
			if (this.wheel.angle < -360)
				this.wheel.angle = -this.wheel.rotateDegree;
		}

		// Rotating about the bitmap's centre and then drawing it at 0,0 spins the icon in place
		// within the icon-sized view.
		canvas.rotate(this.wheel.angle, this.wheel.iconBitmap.getWidth() / 2,
				this.wheel.iconBitmap.getHeight() / 2);
		canvas.drawBitmap(this.wheel.iconBitmap, 0, 0, this.wheel.paint);
	}

	public void setRunning(boolean run) {
		this.running = run;
	}

	@Override
	public void run() {
		while (this.running) {
			long startTime = System.currentTimeMillis();
			Canvas canvas = null;
			try {
				// lockCanvas may return null when the surface is not ready; that frame is skipped,
				// and the angle does not change for it.
				canvas = this.holder.lockCanvas();
				if (canvas != null) {
					synchronized (this.holder) {
						this.drawFrame(canvas);
					}
				}
			} finally {
				// Unlocking in finally keeps the surface from staying locked if drawFrame throws.
				if (canvas != null) {
					this.holder.unlockCanvasAndPost(canvas);
				}
			}

			long usedTime = System.currentTimeMillis() - startTime;
			// Sleeps for the rest of the delay to hold a steady rate: 66 ms with a 6 ms frame
			// sleeps 60 ms. An interrupt only ends the sleep early.
			if (usedTime < this.wheel.redrawDelay)
				try {
					sleep(this.wheel.redrawDelay - usedTime);
				} catch (InterruptedException e) {
				}
		}
	}
}
