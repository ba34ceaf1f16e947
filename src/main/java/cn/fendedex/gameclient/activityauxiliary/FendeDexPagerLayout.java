/*
 * Lays children side by side and pages between them one layout width at a time by animating the
 * horizontal scroll offset. All touch work happens in the intercept pass. A down stops any running
 * animation, horizontal moves drag the content, and a release picks the neighbouring page by fling
 * speed or the nearest page by position. Interception always returns false, so children keep
 * receiving the events.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class FendeDexPagerLayout extends ViewGroup
{

	private Scroller scroller;
	private int currentScreen;
	private float lastX;
	private float lastY;
	private int defaultScreen = 1;

	private VelocityTracker velocityTracker;
	private IndexCallback pageChangeListener;

	private boolean touchScrollEnabled = true;

	public FendeDexPagerLayout(Context context)
	{
		super(context);
		init(context);
	}

	public FendeDexPagerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public FendeDexPagerLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		this.currentScreen = defaultScreen;
		scroller = new Scroller(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childLeft = 0;
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);

			if (child.getVisibility() != View.GONE)
			{
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Re-measuring jumps straight to the current page without animation; for example, page 1
		// at width 480 scrolls to x=480.
		scrollTo(currentScreen * width, 0);
	}

	public void snapToScreen(int whichScreen)
	{

		// Clamps to a valid child index, so -1 becomes 0 and an index past the end becomes the
		// last child.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

		if (getScrollX() != (whichScreen * getWidth()))
		{

			final int delta = whichScreen * getWidth() - getScrollX();
			// The duration is two milliseconds per pixel of travel, so a 480-pixel move takes 960
			// ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);

			// The index and listener update immediately, before the animation ends; nothing is
			// reported when the view already sits at the target offset.
			currentScreen = whichScreen;
			invalidate();

			if (pageChangeListener != null)
			{
				pageChangeListener.onIndexSelected(currentScreen);
			}
		}
	}

	public void setOnPageChangeListener(IndexCallback pageChangeListener)
	{
		this.pageChangeListener = pageChangeListener;
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public int getCurrentScreen()
	{
		return currentScreen;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!touchScrollEnabled)
		{
			return false;
		}

		final int action = ev.getAction();
		final float curX = ev.getX();
		final float curY = ev.getY();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			if (velocityTracker == null)
			{
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
			}

			if (!scroller.isFinished())
			{
				scroller.abortAnimation();
			}

			lastX = curX;
			lastY = curY;

			break;

		case MotionEvent.ACTION_MOVE:

			int deltaX = (int) (lastX - curX);
			int deltaY = (int) (lastY - curY);

			if (this.isHorizontalSwipe(deltaX, deltaY))
			{

				if (velocityTracker != null)
				{
					velocityTracker.addMovement(ev);
				}

				// lastY is not updated here, so the vertical delta keeps measuring from the down
				// point while lastX follows each accepted step.
				lastX = curX;
				scrollBy(deltaX, 0);
			}

			break;

		case MotionEvent.ACTION_UP:

			int velocityX = 0;

			if (velocityTracker != null)
			{
				velocityTracker.addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) velocityTracker.getXVelocity();
			}

			// A rightward fling above 800 px/s goes back one page and a leftward one goes forward;
			// a slower release settles on whichever page covers more of the view.
			if (velocityX > 800 && currentScreen > 0)
			{
				Log.e("ScrollLayout", "snap left");
				snapToScreen(currentScreen - 1);
			}
			else if (velocityX < -800 && currentScreen < getChildCount() - 1)
			{
				Log.e("ScrollLayout", "snap right");
				snapToScreen(currentScreen + 1);
			}
			else
			{
				snapToNearestScreen();
			}

			if (velocityTracker != null)
			{
				velocityTracker.recycle();
				velocityTracker = null;
			}

			break;

		default:

			break;

		}

		return false;
	}

	private boolean isHorizontalSwipe(int deltaX, int deltaY)
	{

		boolean isTriggeredByLeftBoundary = ((getScrollX() <= 0) && (deltaX < 0));
		boolean isTriggeredByRightBoundary = ((getScrollX() >= (getChildCount() - 1) * getWidth()) && (deltaX > 0));

		// A move counts as horizontal only if the x distance beats the y distance by at least 50
		// px; for example, dx 70 with dy 15 passes, but dx 60 with dy 15 does not.
		return (Math.abs(deltaX) >= Math.abs(deltaY) + 50) && !isTriggeredByLeftBoundary
				&& !isTriggeredByRightBoundary;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	public void snapToNearestScreen()
	{
		final int screenWidth = getWidth();
		// Half a width is added before dividing so the nearer page wins: at width 480, x=700 gives
		// (700+240)/480 = 1, and x=730 gives 2.
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

		snapToScreen(whichScreen);
	}

	public void setEnableTouchScrollForViewPager(boolean enable)
	{
		this.touchScrollEnabled = enable;
	}
}
