/*
 * A ViewPager whose swiping and page changes are turned off together by one flag, which is true by
 * default in both constructors. While it is false, the pager does not intercept touches and both
 * setCurrentItem overloads do nothing, so the shown page stays where it is.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ObservableViewPager extends ViewPager {

	private boolean isScrollingEnabled;

	public ObservableViewPager(Context context) {
		super(context);

		this.isScrollingEnabled = true;
	}

	public ObservableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.isScrollingEnabled = true;
	}

	public boolean isScrollingEnabled() {
		return this.isScrollingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves touches to the child views instead of starting a page drag.
		if (!this.isScrollingEnabled)
			return false;

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void setCurrentItem(int item) {
		if (this.isScrollingEnabled)
			super.setCurrentItem(item);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (this.isScrollingEnabled)
			super.setCurrentItem(item, smoothScroll);
	}

	public void setScrollingEnabled(boolean value) {
		this.isScrollingEnabled = value;
	}
}
