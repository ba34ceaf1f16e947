/*
 * A SurfaceView that animates a row of images, one highlighted at a time, on a separate
 * IndicatorThread. The images, frame delay and image count come from XML attributes, with defaults
 * of 66 ms and 5. When the surface is created it registers an IndicatorScreenReceiver for screen
 * on and off and starts the thread. When the surface is destroyed it unregisters the receiver and
 * stops the thread, waiting for it to finish. The thread reads the package-private fields
 * directly.
 */
package cn.fendedex.gameclient.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.fendedex.gameclient.StyleableConstants;

public class ProgressIndicator extends SurfaceView implements
		SurfaceHolder.Callback {
	// context field
	private IndicatorScreenReceiver receiver;
	// drawing related fields(can be set by XML attributes)
	Bitmap normalBitmap;
	Bitmap highlightBitmap;
	/**
	 * The cached row of normal images, built by the thread and kept across thread restarts until
	 * it is null or recycled.
	 */
	Bitmap buffer;
	int displayImageCount;
	int redrawDelay;
	Paint paint;
	/**
	 * The current drawing thread, replaced by each startThread; the screen receiver checks its
	 * running flag.
	 */
	IndicatorThread thread;

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.displayImageCount = 5;
		this.redrawDelay = 66;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		getHolder().addCallback(this);
		// The surface sits above the window and uses a transparent format, so pixels cleared each
		// frame show through.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableConstants.ProgressIndicator);
		// Both drawable attributes must be present and must be bitmap drawables, or the
		// constructor throws.
		this.normalBitmap = ((BitmapDrawable) a
				.getDrawable(StyleableConstants.ProgressIndicator_drawableNormal)).getBitmap();
		this.highlightBitmap = ((BitmapDrawable) a
				.getDrawable(StyleableConstants.ProgressIndicator_drawableHighlight)).getBitmap();
		this.redrawDelay = a.getInt(StyleableConstants.ProgressIndicator_redrawDelay,
				66);
		this.displayImageCount = a.getInt(StyleableConstants.ProgressIndicator_displayIconCount,
				5);
		// TypedArray must be recycled once the attributes have been read.
		a.recycle();

		this.receiver = new IndicatorScreenReceiver(this);
	}

	/**
	 * Clears the flag and then joins, retrying after interrupts, so it returns only once the
	 * thread has ended; the calling thread can block for up to one frame and one delay.
	 */
	final void stopThread() {
		if (this.thread != null) {
			// send message to the thread to finish
			this.thread.setRunning(false);
			// wait until the thread has finished
			while (true) {
				try {
					this.thread.join();
					return;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	final void startThread(SurfaceHolder holder) {
		// A new thread each time, because a Thread that has finished cannot be started again.
		this.thread = new IndicatorThread(this, holder);
		this.thread.setRunning(true);
		this.thread.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unless the parent gives an exact height, the height is set to the taller of the two
		// bitmaps; the width is left to the parent.
		int height = Math.max(this.normalBitmap.getHeight(),
				this.highlightBitmap.getHeight());

		int newHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec
				.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: heightMeasureSpec;

		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}

	public void setBitmapHighlight(Bitmap bitmap) {
		this.highlightBitmap = bitmap;
	}

	public void setBitmapNormal(Bitmap bitmap) {
		this.normalBitmap = bitmap;
	}

	public void setDisplayImageCount(int displayImageCount) {
		this.displayImageCount = displayImageCount;
	}

	public void setRedrawDelay(int redrawDelay) {
		this.redrawDelay = redrawDelay;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered here and unregistered in surfaceDestroyed, so each registration has a
		// matching unregister.
		getContext().registerReceiver(receiver, filter);

		this.startThread(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		getContext().unregisterReceiver(this.receiver);

		// Joining the thread here means nothing draws on the surface after this callback returns.
		this.stopThread();
	}
}
