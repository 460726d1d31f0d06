/*
 * A HorizontalScrollView tied to a HybjActivity. The view being touched becomes the activity's
 * activeScrollView, and only its scroll changes reach syncScroll, which moves the other rows.
 * Changes on passive views are not reported back, so the sync does not loop.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.hq.activity.HybjActivity;

/**	
 * 横向滚动条，当前触摸的滚动条由HybjActivity同步滚动
 * @see HybjActivity 列表滚动监听
 */

public class HScrollViewContract extends HorizontalScrollView {
	private HybjActivity activity;

	public HScrollViewContract(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Any context that is not a HybjActivity makes this cast throw.
		activity = (HybjActivity) context;
	}

	public HScrollViewContract(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (HybjActivity) context;
	}

	public HScrollViewContract(Context context) {
		super(context);
		activity = (HybjActivity) context;
	}

	// 触屏事件
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Claims the active slot on every touch event, so the most recently touched row leads the
		// sync.
		activity.activeScrollView = this;
		return super.onTouchEvent(ev);
	}

	// 触屏后滚动事件
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (activity.activeScrollView == this) {
			activity.syncScroll(l, t, oldl, oldt);
		} else {
			// A passive row scrolled by the sync only runs the default handling.
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

}
