/*
 * A HorizontalScrollView that keeps a group of its own kind at the same scroll position. Each view
 * in the list set by setViews is moved to this view's position, and a touch records this view as
 * the owning CombinationFragment's tradeScrollView.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.sellalia.options.fragment.CombinationFragment;

import java.util.List;

/**
 * 多个横向滚动条联动滚动
 * */
public class HScrollViewZHSB extends HorizontalScrollView {
    private List<HScrollViewZHSB> linkedViews;
    CombinationFragment fragment;

    public HScrollViewZHSB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HScrollViewZHSB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollViewZHSB(Context context) {
        super(context);
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(fragment!=null){
                // The fragment learns which row the user is dragging; nothing happens until
                // setViews supplies a fragment.
                fragment.tradeScrollView = this;
        }
        return super.onTouchEvent(motionEvent);
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.d("坐标数据", "===oldx:" + oldl + "===oldy:" + oldt + "===newX:" + l + "===newY:" + t);
        // No syncing, and no default handling, happens until setViews supplies a list.
        if (linkedViews == null) {
            return;
        }
        for (HorizontalScrollView scrollView : linkedViews) {
            if (this == scrollView) {
                // Default handling runs only if this view is in its own list.
                super.onScrollChanged(l, t, oldl, oldt);
            } else {
                // The other views call scrollTo, and a view already at (l, t) does not report a
                // scroll change, which ends the chain of calls between views.
                scrollView.scrollTo(l, t);
            }
        }
    }

    /**
     * Sets the shared list and the fragment together; all linked views can be handed the same
     * list.
     */
    public void setViews(List<HScrollViewZHSB> mLinkedViews, CombinationFragment fragment) {
        this.linkedViews = mLinkedViews;
        this.fragment = fragment;
    }
}
