/*
 * A ViewPager whose swiping is off unless setCanScroll(true) is called. While off, it neither
 * intercepts nor handles touches, so page changes have to come from code.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止手动滑动的ViewPager
 */
public class CustomViewPager extends ViewPager {
	/**
	 * Defaults to false, so a new pager ignores swipes.
	 */
	private boolean scrollEnabled = false;
	private boolean swipeAllowed = false;
	private float downX = 0, downY = 0;
	private boolean isDragging = false;
	private OnLoginListener loginListener;

	public CustomViewPager(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomViewPager(Context context) {
		super(context);
	}

	public void setOnLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}
	
	public void setCanScroll(boolean scroll){	
		this.scrollEnabled = scroll;
	}
	
	public void setCan(boolean swipeAllowed){
		this.swipeAllowed=swipeAllowed;
	}
	
	/**
	 * 根据是否设置可滚动，来决定是否可以进行scroll
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scrollEnabled) {
			return super.onTouchEvent(event);
		} else {
			// Returning false leaves the touch to the children and parents instead of the pager.
			return false;
		}
	}
	
	/**
	 * 根据是否设置可滚动，来决定是否可以进行滑动手势拦截
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (scrollEnabled) {
			return super.onInterceptTouchEvent(event);
		} else {
			// Not intercepting lets child views keep horizontal drags while swiping is off.
			return false;
		}
	}
	
	public interface OnLoginListener {
	}

	
}
