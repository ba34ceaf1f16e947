/*
 * A progress bar that paints its progress as a white percentage centred over the bar. setProgress
 * rebuilds the text before passing the value on to ProgressBar, and onDraw draws that text after
 * the normal bar.
 */
package cn.fendedex.gameclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 在ProgressBar中显示数值进度
 * 
 */
public class ProgressBarText extends ProgressBar {

	private Paint paint;
	private String text;

	public ProgressBarText(Context context) {
		super(context);
		initPaint();
	}

	public ProgressBarText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ProgressBarText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		// Paint text size is in pixels, so the label is 15 px whatever the screen density.
		paint.setTextSize(15f);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
	}

	private void setText(int progress) {
		// The float division avoids integer truncation to 0: progress 50 of max 200 gives 25%, and
		// 67 of 200 gives 33.5, cast down to 33%.
		int i = (int) ((progress * 1.0f / this.getMax()) * 100);
		this.text = String.valueOf(i) + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		// Draws the text from the most recent setProgress call.
		this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
		// Text bounds are relative to the baseline origin, so subtracting their centre from the
		// view's centre puts the text's middle at the middle of the view; y moves down because
		// centerY is negative above the baseline.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	@Override
	public void setProgress(int progress) {
		// The text is updated first, so any redraw that super.setProgress causes already shows the
		// new value.
		setText(progress);
		super.setProgress(progress);
	}
}
