/*
 * Horizontal scroll view that reports every scroll-position change to one optional listener, so
 * other code can mirror or react to its horizontal offset.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

//支持设置滚动监听器的ScrollView
public class LinkageHScrollView extends HorizontalScrollView {

    private OnScrollViewListener scrollListener = null;

    public LinkageHScrollView(Context context) {
        super(context);
    }

    public LinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkageHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnScrollViewListener(OnScrollViewListener listener) {
        scrollListener = listener;
    }

    //滚动监听器接口
    public interface OnScrollViewListener {
        void onScrolled(LinkageHScrollView v, int l, int t, int oldl, int oldt);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener is called after the base class has handled the change, and it receives both
        // the new and the old offsets in pixels.
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

}
