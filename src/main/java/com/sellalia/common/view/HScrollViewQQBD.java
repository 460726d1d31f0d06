/*
 * A HorizontalScrollView that reports to a ScrollStateListener when its scroll position reaches or
 * leaves the start or the end. The end is derived from the width of the first child minus the
 * view's own width. The first layout after a listener is set reports the start once.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 带滚动位置回调的横向滚动条
 * */
public class HScrollViewQQBD extends HorizontalScrollView {

	private ScrollStateListener listener;
	/**
	 * One-shot flag, cleared after the first start report in dispatchFirstLayout.
	 */
	private boolean pendingInit = true;

	public HScrollViewQQBD(Context context) {
		super(context);
	}

	public HScrollViewQQBD(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollViewQQBD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// If the listener is set after the first layout, the start report waits for a later layout
		// pass.
		dispatchFirstLayout();
	}

	private void dispatchFirstLayout() {
		if (listener != null && pendingInit) {
			listener.onReachStart();
			pendingInit = false;
		}
	}

	@Override
	protected void onScrollChanged(int deltaX, int deltaY, int oldDeltaX, int oldDeltaY) {
		super.onScrollChanged(deltaX, deltaY, oldDeltaX, oldDeltaY);

		if (listener != null) {
			// deltaX is the new horizontal scroll position, not a difference, so 0 means the view
			// is at the far left.
			if (deltaX == 0) {
				listener.onReachStart();
			}

			// Needs a first child. For example, a child 800 wide in a view 300 wide gives a
			// maximum scroll of 500.
			int contentMaxScrollX = getChildAt(0).getWidth() - getWidth();
			if (deltaX >= contentMaxScrollX) {
				listener.onReachEnd();
			}

			// With a maximum of 500, moving from 500 to 480 reports leaving the end.
			if (oldDeltaX >= contentMaxScrollX && deltaX < contentMaxScrollX) {
				listener.onLeaveEnd();
			}

			// Fires on every change to a position between the start and the end, for example from
			// 0 to 20 and again from 20 to 40, not just once.
			if (deltaX != 0 && oldDeltaX <= contentMaxScrollX && deltaX < contentMaxScrollX) {
				listener.onLeaveStart();
			}
		}
	}

	public void setScrollStateListener(ScrollStateListener l) {
		this.listener = l;
	}

	public interface ScrollStateListener {
		public void onReachStart();

		public void onLeaveStart();

		public void onReachEnd();

		public void onLeaveEnd();
	}

}
