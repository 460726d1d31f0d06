/*
 * A HorizontalScrollView that moves every other view in a shared list to its own scroll position
 * whenever it scrolls, keeping the group of columns lined up.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

import java.util.List;

	/**
	 * 多个横向滚动条联动滚动
	 */
public class HScrollViewZx extends HorizontalScrollView {
	    private List<HScrollViewZx> linkedViews;

	    public HScrollViewZx(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    @Override
	    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	        Log.d("坐标数据", "===oldx:" + oldl + "===oldy:" + oldt + "===newX:" + l + "===newY:" + t);
	        // Before setViews, scroll changes skip both the sync and the default handling.
	        if (linkedViews == null) {
	            return;
	        }
	        for (HorizontalScrollView scrollView : linkedViews) {
	            if (this == scrollView) {
	                super.onScrollChanged(l, t, oldl, oldt);
	            } else {
	                // scrollTo on a view already at the target position reports no change, so the
	                // echo from the other views ends there.
	                scrollView.scrollTo(l, t);
	            }
	        }
	    }
	    
	    /**
	     * The same list can be given to all members so that any of them can lead.
	     */
	    public void setViews(List<HScrollViewZx> mLinkedViews) {
	        this.linkedViews = mLinkedViews;
	    }
}
