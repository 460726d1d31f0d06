/*
 * Horizontal scroll view used inside MTxbjActivity to keep several scroll views moving together.
 * Touching a view marks it as the activity's active view. Only that view passes its scroll changes
 * to the activity's syncScrollPosition, so views moved by the sync itself do not report back.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.hq.activity.MTxbjActivity;

public class MCHScrollView extends HorizontalScrollView
{
	MTxbjActivity activity;
	public MCHScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Each constructor casts the context to MTxbjActivity, so inflating this view in any other
		// context throws ClassCastException.
		this.activity = (MTxbjActivity) context;
	}

	public MCHScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.activity = (MTxbjActivity) context;
	}

	public MCHScrollView(Context context)
	{
		super(context);
		this.activity = (MTxbjActivity) context;
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		activity.activeScrollView = this;
		return super.onTouchEvent(ev);
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The active view hands its change to the activity instead of the base class.
		if (activity.activeScrollView == this)
		{
			activity.syncScrollPosition(l, t, oldl, oldt);
		}
		else
		{
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

}
