/*
 * A HorizontalScrollView for a BDZSActivity, which it casts its context to. Touching it makes it
 * the activity's activeScrollView, and only that view's scroll changes go to the activity's
 * syncScroll. Views moved by the sync only run the default handling, so their movement is not sent
 * back.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.hq.activity.BDZSActivity;

/**
 * 横向滚动条，当前触摸的滚动条由BDZSActivity同步滚动
 * */
public class HScrollViewBDZS extends HorizontalScrollView {
	private BDZSActivity activity;
	
	public HScrollViewBDZS(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast throws ClassCastException if the view is built in any other context.
		activity=(BDZSActivity) context;
	}
	
	public HScrollViewBDZS(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity=(BDZSActivity) context;
	}
	
	public HScrollViewBDZS(Context context) {
		super(context);
		activity=(BDZSActivity) context;
	}
	
	//触屏事件
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Marked active before super handles the touch, so the scrolls that touch causes are
		// forwarded.
		activity.activeScrollView=this;
		return super.onTouchEvent(ev);
	}
	
	//触屏后滚动事件
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if(activity.activeScrollView==this)
		{
			activity.syncScroll(l,t,oldl,oldt);
		}
		else
		{
			// A view that is not the active one only runs the default handling and does not call
			// syncScroll.
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
}
