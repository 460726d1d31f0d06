/*
 * Horizontal scroll view that copies each of its scroll positions onto one linked view of the same
 * class.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

//与另一个ScrollView联动滚动的ScrollView
public class MLinkageHScrollView extends HorizontalScrollView
{

	private MLinkageHScrollView linkageScrollView = null;

	public MLinkageHScrollView(Context context)
	{
		super(context);
	}

	public MLinkageHScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MLinkageHScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Linking is one-way; for two views to follow each other, each must be linked to the other.
	 */
	public void setLinkageScrollView(MLinkageHScrollView scrollview)
	{
		this.linkageScrollView = scrollview;
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (linkageScrollView == null)
		{
			return;
		}
		// Calling scrollTo with a position a view already holds fires no scroll change, so a
		// mutually linked pair stops after one round trip.
		if (this != linkageScrollView)
		{
			linkageScrollView.scrollTo(l, t);
		}
		else
		{
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

}
