/*
 * A SurfaceView that spins one icon, drawn by a WheelThread that turns it rotateDegree degrees
 * each redrawDelay milliseconds in the chosen direction. The icon, delay, step and direction come
 * from XML attributes, with defaults of 66 ms, 15 degrees and RIGHT. Surface creation registers a
 * WheelScreenReceiver for screen on and off and starts the thread. Surface destruction unregisters
 * the receiver and stops the thread, waiting for it to end. The thread reads and updates these
 * package-private fields directly.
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

/**
 * 旋转提示控件, 可通过XML属性定制旋转显示的图片、重绘时间间隔、
 * 角度变化值及旋转方向(列举: left, right)
 * 
 */
public class SpinningWheel extends SurfaceView implements SurfaceHolder.Callback {

	private WheelScreenReceiver receiver;
	int redrawDelay;
	Bitmap iconBitmap;
	int rotateDegree;
	RotateDirection direction;
	Paint paint;
	WheelThread thread;
	/**
	 * The current rotation, changed only by the drawing thread; it lives on the view, so after a
	 * restart the wheel continues from the same angle.
	 */
	int angle;

	public SpinningWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.redrawDelay = 66;
		this.rotateDegree = 15;
		this.direction = RotateDirection.RIGHT;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		getHolder().addCallback(this);
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		// read attributes
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableConstants.SpinningWheel);
		// The icon attribute must be present and be a bitmap drawable, or the constructor throws.
		this.iconBitmap = ((BitmapDrawable) a.getDrawable(StyleableConstants.SpinningWheel_iconDrawable)).getBitmap();
		this.redrawDelay = a.getInt(StyleableConstants.SpinningWheel_redrawDelay, 66);
		// The XML value is used as given; only setRotateDegree replaces non-positive values with
		// 15.
		this.rotateDegree = a.getInt(StyleableConstants.SpinningWheel_rotateDegree, 15);
		int direction = a.getInt(StyleableConstants.SpinningWheel_rotateDirection, RotateDirection.RIGHT.ordinal());
		// The attribute's integer is compared with RIGHT's ordinal 0: 0 gives RIGHT and any other
		// value gives LEFT.
		this.direction = direction == RotateDirection.RIGHT.ordinal() ? RotateDirection.RIGHT : RotateDirection.LEFT;
		a.recycle();

		this.receiver = new WheelScreenReceiver(this);
	}

	/**
	 * Clears the flag and joins, retrying after interrupts, so it returns only after the thread
	 * has exited.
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
		this.thread = new WheelThread(this, holder);
		this.thread.setRunning(true);
		this.thread.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = this.iconBitmap.getWidth();
		int heightSize = this.iconBitmap.getHeight();

		// A dimension the parent does not fix exactly is set to the icon's size, so wrap_content
		// with a 48x48 icon measures 48x48.
		int newWidthMeasureSpec = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec
				.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
				: widthMeasureSpec;

		int newHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec
				.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
				: heightMeasureSpec;

		super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	public void setRedrawDelay(int redrawDelay) {
		this.redrawDelay = redrawDelay;
	}

	public void setRotateDegree(int rotateDegree) {
		// Zero or negative steps fall back to 15 degrees.
		if (rotateDegree > 0) {
			this.rotateDegree = rotateDegree;
		} else {
			this.rotateDegree = 15;
		}
	}

	public void setRotateDirection(RotateDirection direction) {
		this.direction = direction;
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
		// Registered here and unregistered in surfaceDestroyed, which also stops the thread before
		// the surface is gone.
		getContext().registerReceiver(receiver, filter);

		this.startThread(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		getContext().unregisterReceiver(this.receiver);

		this.stopThread();
	}
}
