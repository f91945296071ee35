/*
 * Extends a horizontal scroll view to report scroll offsets, page changes and the end of a scroll
 * to one listener, and optionally to snap to pages as wide as the view. Each horizontal scroll
 * change reschedules a 200 ms check, and touch events set the flags that check reads. If the view
 * was dragged and the finger has lifted, the check calls onEndScroll, which snaps to the nearest
 * page and notifies the listener. setCurrentItem jumps or animates to a page and then takes the
 * same end-of-scroll path.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

	public interface OnScrollListener {
		public void onScrollChanged(ObservableHorizontalScrollView scrollView,
				int l, int t, int oldl, int oldt);
		public void onPageChanged(int pageIndex);
		public void onEndScroll(ObservableHorizontalScrollView scrollView);
	}

	private OnScrollListener mOnScrollListener;
	/**
	 * Set on ACTION_MOVE and cleared on ACTION_UP.
	 */
	private boolean mIsTouching; // touching
	private Runnable mScrollingRunnable;
	/**
	 * Set on ACTION_MOVE and cleared by the delayed check or by setCurrentItem, so the check only
	 * ends a scroll that a drag started.
	 */
	private boolean mIsScrolling; 
	/**
	 * Last page index sent through onPageChanged, kept so the same page is not reported twice in a
	 * row.
	 */
	private int mCurrentPage;
	private boolean isPaggingEnabled;
	private boolean isScrollingEnabled;

	public ObservableHorizontalScrollView(Context context) {
		this(context, null, 0);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.isPaggingEnabled = true;
		this.isScrollingEnabled = true;
		this.mCurrentPage = 0;
	}

	private void onEndScroll() {
		if (!this.isPaggingEnabled) {

			if (this.mOnScrollListener != null)
				this.mOnScrollListener.onEndScroll(this);
		} else {

			// snap to the nearest page
			int width = getMeasuredWidth();
			// Example: width 400 and scrollX 650 give page 1 and delta 250; 250 ≥ 200, so it
			// scrolls 150 forward to 800. With scrollX 500 the delta is 100, so it scrolls back to
			// 400.
			int page = getScrollX() / width;
			int delta = getScrollX() - (width * page);

			if (delta >= (width / 2))
				smoothScrollBy(width - delta, 0);
			else
				smoothScrollBy(-delta, 0);

			// Waits 200 ms so the snap animation runs before the listener is told the scroll
			// ended.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mOnScrollListener != null)
						mOnScrollListener.onEndScroll(ObservableHorizontalScrollView.this);

				}
			}, 200);
		}

	}

	public int getCurrentItem() {

		int width = getMeasuredWidth();
		// Rounds down, so it can differ from onPageChanged, which rounds up past half a page.
		return getScrollX() / width;

	}

	public OnScrollListener getOnScrollListener() {
		return mOnScrollListener;
	}

	public boolean getScrollingEnabled() {
		return this.isScrollingEnabled;

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// The check only fires 200 ms after the last horizontal change. The snap's own movement
		// reschedules it, but mIsScrolling is false by then, so it does not snap again.
		if (Math.abs(oldl - l) > 0) { 
			if (mScrollingRunnable != null)
				removeCallbacks(mScrollingRunnable);

			mScrollingRunnable = new Runnable() {// runnable if no touch
				@Override
				public void run() {
					if (mIsScrolling && !mIsTouching)
						onEndScroll();

					mIsScrolling = false;
					mScrollingRunnable = null;
				}
			};
			postDelayed(mScrollingRunnable, 200);
		}

		if (this.isPaggingEnabled) {
			
			int width = getMeasuredWidth();
			int page = getScrollX() / width;
			int delta = getScrollX() - (width * page);

			// Treats each child of the first child as one page wide. Example: width 400 and
			// scrollX 250 give page 0 and delta 250, which rounds up to page 1.
			int scrollWidth = width * ((ViewGroup) getChildAt(0)).getChildCount();

			if (getScrollX() > 0 && getScrollX() < scrollWidth) {
				if (delta >= (width / 2))
					page++;

				if (page != mCurrentPage) {
					mCurrentPage = page;
					if (this.mOnScrollListener != null)
						this.mOnScrollListener.onPageChanged(mCurrentPage);
				}
			}
		}

		if (mOnScrollListener != null)
			mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();

		// Returns without calling super, so dragging does nothing while scrolling is disabled.
		if (!this.isScrollingEnabled)
			return false;

		if (action == MotionEvent.ACTION_MOVE){
			mIsTouching = true;
			mIsScrolling = true;}
		else if (action == MotionEvent.ACTION_UP) {
			// Only true when the finger stayed still long enough for the check to clear
			// mIsScrolling, so the scroll is ended here on release.
			if (mIsTouching && !mIsScrolling)
				if (mOnScrollListener != null)
					onEndScroll();

			mIsTouching = false;
		}

		return super.onTouchEvent(ev);
	}

	public void setCurrentItem(int page) {
		scrollTo(getMeasuredWidth() * page, 0);
		onEndScroll();
		// Clears the flag so a check still pending does not run onEndScroll a second time.
		mIsScrolling = false;
	}

	public void setCurrentItem(int page, boolean animate) {
		if (!animate)
			setCurrentItem(page);
		else {
			smoothScrollTo(getMeasuredWidth() * page, 0);

			postDelayed(new Runnable() {

				@Override
				public void run() {
					onEndScroll();
					mIsScrolling = false;

				}
			}, 200);
		}
	}

	public void setIsPaggingEnabled(boolean value) {
		this.isPaggingEnabled = value;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	public void setScrollingEnabled(boolean value) {
		this.isScrollingEnabled = value;
	}

}
