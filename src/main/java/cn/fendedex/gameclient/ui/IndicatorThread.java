/*
 * Drawing loop for ProgressIndicator. Before its first frame it renders displayImageCount normal
 * images, spaced evenly across the view, into the owner's shared buffer bitmap. Each frame clears
 * the surface, copies the buffer except the current slot, draws the highlight image in that slot
 * and moves to the next slot, wrapping at the end. Frames are paced to redrawDelay milliseconds
 * until the owner clears running.
 */
package cn.fendedex.gameclient.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.view.SurfaceHolder;

class IndicatorThread extends Thread {
	// context fields
	private SurfaceHolder holder;
	final ProgressIndicator owner;
	// drawing related fields
	private int frame;
	/**
	 * Volatile so that setRunning(false), called from the UI thread, is seen by the loop in run.
	 */
	volatile boolean running;

	public IndicatorThread(ProgressIndicator indicator, SurfaceHolder holder) {
		this.owner = indicator;
		this.holder = holder;
		this.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, this thread does not keep the process alive on its own.
		this.setDaemon(true);
	}

	private void prepareBuffer() {
		this.owner.buffer = Bitmap.createBitmap(this.owner.getWidth(),
				this.owner.getHeight(), Bitmap.Config.ARGB_8888);
		this.owner.buffer.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(this.owner.buffer);

		int imageWidth = Math.max(this.owner.normalBitmap.getWidth(),
				this.owner.highlightBitmap.getWidth());

		// This equals (width - imageWidth) / (count - 1), so the first image starts at 0 and the
		// last ends at the right edge: width 300, image 40 and count 5 give 65, placing the slots
		// at 0, 65, 130, 195 and 260.
		float paddingWidth = this.owner.getWidth()
				/ (this.owner.displayImageCount - 1f) - imageWidth
				/ (this.owner.displayImageCount - 1f);

		float top = (this.owner.getHeight() - this.owner.normalBitmap
				.getHeight()) / 2;

		int normalWidth = this.owner.normalBitmap.getWidth();

		for (int i = 0; i < this.owner.displayImageCount; i++) {
			// A normal image narrower than the widest image is centred in its slot: a normal width
			// of 30 and a highlight width of 40 shift it right by 5.
			float left = i * paddingWidth
					+ (normalWidth < imageWidth ? (imageWidth - normalWidth) / 2
							: 0);
			canvas.drawBitmap(this.owner.normalBitmap, left, top,
					this.owner.paint);
		}
	}

	private void drawFrame(Canvas canvas) {
		int imageWidth = Math.max(this.owner.normalBitmap.getWidth(),
				this.owner.highlightBitmap.getWidth());

		// Recomputed in the same way as in prepareBuffer, so the highlight lines up with the slots
		// cached in the buffer.
		float paddingWidth = this.owner.getWidth()
				/ (this.owner.displayImageCount - 1f) - imageWidth
				/ (this.owner.displayImageCount - 1f);

		// draw background
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// The clip is saved so that restore removes it before the highlight is drawn. DIFFERENCE
		// leaves out the current slot, so the normal image there is not drawn under the highlight.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		float left = this.frame * paddingWidth;
		canvas.clipRect(left, 0, left + this.owner.normalBitmap.getWidth(),
				this.owner.getHeight(), Region.Op.DIFFERENCE);
		canvas.drawBitmap(this.owner.buffer, 0, 0, this.owner.paint);
		canvas.restore();
		// draw highlight image
		canvas.drawBitmap(this.owner.highlightBitmap, left, 0, this.owner.paint);

		// With 5 images the slot runs 0 through 4 and then returns to 0.
		frame++;
		if (frame == this.owner.displayImageCount)
			frame = 0;
	}

	public void setRunning(boolean run) {
		this.running = run;
	}

	@Override
	public void run() {
		// The buffer lives on the owner, so restarts after screen off and on reuse it; it is only
		// rebuilt when it is null or recycled.
		if (this.owner.buffer == null || this.owner.buffer.isRecycled())
			this.prepareBuffer();

		while (this.running) {
			long startTime = System.currentTimeMillis();
			Canvas canvas = null;
			try {
				// lockCanvas can return null when the surface is not available; that frame is
				// skipped and frame does not advance.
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

			// Sleeps for the rest of the delay: with redrawDelay 66 and a 10 ms frame it sleeps 56
			// ms. An interrupt only cuts the sleep short; running alone ends the loop.
			long usedTime = System.currentTimeMillis() - startTime;
			if (usedTime < this.owner.redrawDelay)
				try {
					sleep(this.owner.redrawDelay - usedTime);
				} catch (InterruptedException e) {
				}
		}
	}
}
