/*
 * Pages horizontally through three pages that loop without end. addView wraps each of the first
 * three pages in its own full-size RelativeLayout container, and onLayout places the containers
 * side by side, one screen width each. onInterceptTouchEvent sorts a gesture into horizontal or
 * vertical, onTouchEvent drags the content, and a release calls snapToScreen, which starts a
 * Scroller animation. computeScroll steps that animation and, when it ends, onScreenSwitched
 * rotates the pages among the containers and jumps back to the center one without animation, so
 * another swipe is possible in either direction. OnPageSwitchListener receives each switch.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public final class InfiniteScroller extends ViewGroup
{
	private Scroller mScroller;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
	private static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;

	/**
	 * REST until a drag passes the touch slop; a horizontal drag scrolls the pages, a vertical one
	 * is left to the children.
	 */
	private int mTouchState = TOUCH_STATE_REST;

	/**
	 * Fling speed in pixels per second needed to change page on release; init scales the dip value
	 * by density, so 600 at density 2.0 gives 1200.
	 */
	private int mDensityAdjustedSnapVelocity = SNAP_VELOCITY_DIP_PER_SECOND;

	private int mTouchSlop;
	private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;
	private static final int VELOCITY_UNIT_PIXELS_PER_SECOND = 1000;
	private int mMaximumVelocity;
	private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;
	/**
	 * A slow release must have dragged more than the width divided by this, a quarter screen, to
	 * change page.
	 */
	private static final int FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE = 4;

	/**
	 * Marks that no snap is pending, so computeScroll does not switch pages; as a duration it
	 * makes snapToScreen use its default.
	 */
	private static final int INVALID_SCREEN = -1;
	private int mCurrentScreen;
	/**
	 * -1 means no override, so getScreenWidth falls back to the view's own width.
	 */
	private int mScreenWidth = -1;
	private int mNextScreen = INVALID_SCREEN;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Lets the first onMeasure scroll to the current screen once the width is known.
	 */
	private boolean mFirstLayout = true;

	/**
	 * Fixed containers at child indexes 0, 1 and 2; the pages move between them while the
	 * containers stay in place.
	 */
	private RelativeLayout leftScreen;
	private RelativeLayout centerScreen;
	private RelativeLayout rightScreen;
	/**
	 * Pages held by the left, center and right containers, kept in step by onScreenSwitched.
	 */
	private View prevView;
	private View currView;
	private View nextView;

	private OnPageSwitchListener mOnPageSwitchListener;

	/**
	 * Obtained on the first touch event and recycled after a horizontal release.
	 */
	private VelocityTracker mVelocityTracker;

	public InfiniteScroller(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public InfiniteScroller(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Must run from every constructor because the touch handlers read the slop, fling limit and
	 * snap velocity set here.
	 */
	private void init()
	{
		this.mScroller = new Scroller(getContext());
		mDensityAdjustedSnapVelocity = (int)(SNAP_VELOCITY_DIP_PER_SECOND * getResources().getDisplayMetrics().density);

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	// Rotates the three pages so the newly shown one sits in the center screen again.
	private void onScreenSwitched(int newScreen)
	{
		// A snap back to the center screen matches no case, so only the finished callback fires.
		switch (newScreen)
		{
			case HorizontalPagerDirectionsEnum.LEFT:
			{
				// Containers are emptied before views are added again because a view that still
				// has a parent cannot be added elsewhere. Trace with left A, center B, right C:
				// center gets A, right gets B and left gets C, so the ring turns one step and A
				// becomes current.
				this.centerScreen.removeAllViews();
				this.leftScreen.removeAllViews();

				this.centerScreen.addView(this.prevView);
				// Jumps back to the center container without animation right after it receives the
				// shown page, so the visible content does not move.
				this.setCurrentScreen(HorizontalPagerDirectionsEnum.CENTER, false);

				this.rightScreen.removeAllViews();
				this.rightScreen.addView(this.currView);
				this.leftScreen.addView(this.nextView);

				// Passes the page just moved into the left container, read before the fields are
				// updated.
				if (this.mOnPageSwitchListener != null)
					this.mOnPageSwitchListener.onPageSwitching(this, HorizontalPagerDirectionsEnum.LEFT, this.nextView);

				// The fields are read back from the containers to match the new layout: prev C,
				// current A and next B in the trace above.
				this.prevView = this.leftScreen.getChildAt(0);
				this.currView = this.centerScreen.getChildAt(0);
				if (this.mOnPageSwitchListener != null)
					this.mOnPageSwitchListener.onCurrentScreenChanged(this, this.currView);

				this.nextView = this.rightScreen.getChildAt(0);

				break;
			}
			case HorizontalPagerDirectionsEnum.RIGHT:
			{
				// Mirror of LEFT: with left A, center B, right C the result is center C, right A
				// and left B, so C becomes current.
				this.centerScreen.removeAllViews();
				this.rightScreen.removeAllViews();

				this.centerScreen.addView(this.nextView);
				this.setCurrentScreen(HorizontalPagerDirectionsEnum.CENTER, false);

				this.leftScreen.removeAllViews();
				this.rightScreen.addView(this.prevView);
				this.leftScreen.addView(this.currView);

				// Passes the page just moved into the right container.
				if (this.mOnPageSwitchListener != null)
					this.mOnPageSwitchListener.onPageSwitching(this, HorizontalPagerDirectionsEnum.RIGHT, this.prevView);

				this.prevView= this.leftScreen.getChildAt(0);
				this.currView = this.centerScreen.getChildAt(0);
				if (this.mOnPageSwitchListener !=null)
					this.mOnPageSwitchListener.onCurrentScreenChanged(this,this.currView);

				this.nextView= this.rightScreen.getChildAt(0);

				break;
			}
		}

		if (this.mOnPageSwitchListener !=null)
			this.mOnPageSwitchListener.onPageFinishedSwitching(this);
	}

	/**
	 * Chooses a screen from how far the drag has moved away from the current screen's offset.
	 * Example: width 1080, screen 1 and scrollX 700 give deltaX -380; a quarter width is 270, so
	 * the pager snaps to screen 0, while a 200 pixel drag stays on screen 1.
	 */
	private void snapToDestination()
	{
		final int screenWidth = getScreenWidth();
		final int scrollX = getScrollX();
		final int whichScreen = this.mCurrentScreen;
		final int deltaX = scrollX - (screenWidth * whichScreen);

		// The first and last screens are excluded so a snap never aims past either end.
		if (((deltaX < 0) && (whichScreen != 0)) && (screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE < -deltaX))
		{
			snapToScreen(whichScreen - 1);
		}
		else if (((deltaX > 0) && ((this.mCurrentScreen + 1) != getChildCount())) && (screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE < deltaX))
		{
			snapToScreen(whichScreen + 1);
		}
		else
		{
			snapToScreen(whichScreen);
		}
	}

	private void snapToScreen(int whichScreen)
	{
		snapToScreen(whichScreen, INVALID_SCREEN);
	}

	/**
	 * Clamps the target to the existing children and stores it in mNextScreen for computeScroll. A
	 * negative duration animates for 250 ms. With 3 children a request for 5 becomes 2, and from
	 * scrollX 1500 at width 1080 the delta is 2160 - 1500 = 660.
	 */
	private void snapToScreen(int whichScreen, int duration)
	{
		this.mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int newX = this.mNextScreen * getScreenWidth();
		int delta = newX - this.getScrollX();

		if (duration<0)
		{
			this.mScroller.startScroll(this.getScrollX(), 0, delta, 0, ANIMATION_SCREEN_SET_DURATION_MILLIS / 2);
		}
		else
		{
			this.mScroller.startScroll(this.getScrollX(), 0, delta, 0, duration);
		}

		invalidate();
	}

	@Override
	public void addView(View child)
	{
		// The first three calls fill the left, center and right containers in that order and set
		// prev, current and next; a fourth call throws.
		if (getChildCount() == 0)
		{
			this.leftScreen =new RelativeLayout(getContext());
			this.leftScreen.addView(child);
			this.prevView = child;
			super.addView(this.leftScreen, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else if (getChildCount() == 1)
		{
			this.centerScreen =new RelativeLayout(getContext());
			this.centerScreen.addView(child);
			this.currView = child;
			super.addView(this.centerScreen, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else if (getChildCount() == 2)
		{
			this.rightScreen =new RelativeLayout(getContext());
			this.rightScreen.addView(child);
			this.nextView = child;
			super.addView(this.rightScreen ,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else if (getChildCount() > 2)
		{
			throw new IllegalStateException("Infinite scroller requires only 3 pages.");
		}
	}

	@Override
	public void computeScroll()
	{
		// While the scroller runs, each frame scrolls to its position and requests another frame.
		if (this.mScroller.computeScrollOffset())
		{
			scrollTo(this.mScroller.getCurrX(), this.mScroller.getCurrY());
			postInvalidate();
		}
		else if (this.mNextScreen != INVALID_SCREEN)
		{
			// After the animation the pending target becomes the current screen and the pages
			// rotate; mNextScreen is cleared afterwards, so this runs once per snap.
			this.mCurrentScreen = Math.max(0, Math.min(this.mNextScreen, getChildCount() - 1));
			onScreenSwitched(this.mCurrentScreen);
			this.mNextScreen = INVALID_SCREEN;
		}
	}

	public int getCurrentScreen()
	{
		return this.mCurrentScreen;
	}

	public int getScreenWidth()
	{
		return mScreenWidth == -1 ? getWidth() : mScreenWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Only a move that comes after the gesture was judged horizontal is intercepted; the move
		// that first crosses the slop still reaches the children. When both axes cross the slop,
		// the vertical check runs last and wins.
		final int action = ev.getAction();
		boolean intercept = false;

		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				if (this.mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING)
				{
					intercept = true;
				}
				else if (this.mTouchState == TOUCH_STATE_VERTICAL_SCROLLING)
				{
					break;
				}
				else
				{
					final float x = ev.getX();

					if (((int)Math.abs(x - this.mLastMotionX)) > this.mTouchSlop)
					{
						this.mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
						this.mLastMotionX = x;
					}

					if (((int)Math.abs(ev.getY() - this.mLastMotionY)) > this.mTouchSlop)
					{
						this.mTouchState = TOUCH_STATE_VERTICAL_SCROLLING;
					}
				}

				break;

			// Records the start point for the slop checks; a down event is never intercepted.
			case MotionEvent.ACTION_DOWN:
				this.mLastMotionX = ev.getX();
				this.mLastMotionY = ev.getY();
				intercept = false;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this.mTouchState = TOUCH_STATE_REST;
				break;
		}

		return intercept;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childLeft = 0;
		final int count = getChildCount();

		// Screen n starts at n times the width; GONE children take no space.
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
			{
				final int childWidth = getScreenWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both dimensions must be exact because the pager fills the size it is given; any other
		// mode throws.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY)
		{
			throw new IllegalStateException("HorizontalPager can only be used in EXACTLY mode.");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY)
		{
			throw new IllegalStateException("HorizontalPager can only be used in EXACTLY mode.");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// The first measure is the earliest point the width is known, so the initial screen offset
		// is applied here once.
		if (this.mFirstLayout)
		{
			scrollTo(this.mCurrentScreen * width, 0);
			this.mFirstLayout = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (this.mVelocityTracker == null)
		{
			this.mVelocityTracker = VelocityTracker.obtain();
		}
		this.mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// A touch stops a running snap where it is; abortAnimation leaves the scroller
				// finished, so the state below becomes REST.
				if (!this.mScroller.isFinished())
				{
					this.mScroller.abortAnimation();
				}
				this.mLastMotionX = x;
				if (this.mScroller.isFinished())
				{
					this.mTouchState = TOUCH_STATE_REST;
				}
				else
				{
					this.mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				boolean xMoved = (((int)Math.abs(x - this.mLastMotionX)) > this.mTouchSlop);
				if (xMoved)
				{
					this.mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
				}

				if (this.mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING)
				{
					// deltaX is positive when the finger moves left, which scrolls toward later
					// screens. Leftward scrolling stops at scrollX 0, and rightward scrolling
					// stops where the last container's right edge meets the view's right edge.
					final int deltaX = (int)(this.mLastMotionX - x);
					this.mLastMotionX = x;
					final int scrollX = getScrollX();

					if (deltaX < 0)
					{
						if (scrollX > 0)
						{
							scrollBy(Math.max(-scrollX, deltaX), 0);
						}
					}
					else if (deltaX > 0)
					{
						final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();

						if (availableToScroll > 0)
						{
							scrollBy(Math.min(availableToScroll, deltaX), 0);
						}
					}
				}

				break;

			case MotionEvent.ACTION_UP:
				if (this.mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING)
				{
					final VelocityTracker velocityTracker = this.mVelocityTracker;
					// Pixels per second, capped at the system fling limit. A positive value means
					// the finger moved right, so a fast fling goes to the previous screen and a
					// fast leftward fling goes to the next; slower releases use the distance rule
					// in snapToDestination.
					velocityTracker.computeCurrentVelocity(VELOCITY_UNIT_PIXELS_PER_SECOND, this.mMaximumVelocity);
					int velocityX = (int)velocityTracker.getXVelocity();

					if (velocityX > this.mDensityAdjustedSnapVelocity && this.mCurrentScreen > 0)
					{
						snapToScreen(this.mCurrentScreen - 1);
					}
					else if (velocityX < -this.mDensityAdjustedSnapVelocity && this.mCurrentScreen < (getChildCount() - 1))
					{
						snapToScreen(this.mCurrentScreen + 1);
					}
					else
					{
						snapToDestination();
					}

					if (this.mVelocityTracker != null)
					{
						this.mVelocityTracker.recycle();
						this.mVelocityTracker = null;
					}
				}

				this.mTouchState = TOUCH_STATE_REST;
				break;

			case MotionEvent.ACTION_CANCEL:
				this.mTouchState = TOUCH_STATE_REST;
		}

		// Always consumes the event so the pager keeps receiving the rest of the gesture.
		return true;
	}

	public void setCurrentScreen(int currentScreen, boolean animate)
	{
		// With animation the snap also sets mNextScreen, so the pages rotate and the listener is
		// notified when it ends; the immediate branch only scrolls and fires no callbacks.
		this.mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		if (animate)
		{
			snapToScreen(currentScreen, ANIMATION_SCREEN_SET_DURATION_MILLIS);
		}
		else
		{
			scrollTo(this.mCurrentScreen * getScreenWidth(), 0);
		}
		invalidate();
	}

	public void setOnPageSwitchListener(OnPageSwitchListener onPageSwitchListener)
	{
		this.mOnPageSwitchListener = onPageSwitchListener;
	}

	public void setScreenWidth(int widthOverride)
	{
		// Changes the width used for layout and snapping; -1 returns to the view's own width.
		this.mScreenWidth = widthOverride;
	}

	/**
	 * Values match the child indexes of the three containers and also serve as switch directions
	 * in onScreenSwitched.
	 */
	public class HorizontalPagerDirectionsEnum
	{
		public static final int LEFT = 0;
		public static final int CENTER = 1;
		public static final int RIGHT = 2;
	}

	/**
	 * onPageSwitching and onCurrentScreenChanged fire only after a move left or right;
	 * onPageFinishedSwitching fires after every finished snap.
	 */
	public interface OnPageSwitchListener
	{
		public void onPageSwitching(InfiniteScroller horizontalPager, int direction, View currView);

		public void onPageFinishedSwitching(InfiniteScroller horizontalPager);

		public void onCurrentScreenChanged(InfiniteScroller horizontalPager, View currView);
	}
}
