/*
 * A RelativeLayout that reports each size change to one optional listener after the base class has
 * handled it, passing the new and old width and height.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeRelativeLayout extends RelativeLayout {

    private OnResizeListener resizeListener;

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        if (resizeListener != null) {
            resizeListener.onResize(w,h,oldw,oldh);
        }
    }

    public interface OnResizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }

    /**
     * Replaces any earlier listener, and null stops the reports.
     */
    public void setOnResizeRelativeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

}
