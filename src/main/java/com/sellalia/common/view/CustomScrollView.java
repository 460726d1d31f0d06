/*
 * A ScrollView that takes a touch stream away from its children only when its normal check agrees
 * and the gesture moves more vertically than horizontally. Horizontal drags therefore stay with
 * inner views such as horizontal scrollers.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.sellalia.utils.Logger;

/**
 * 仅在纵向滑动时拦截触摸事件的ScrollView
 */
public class CustomScrollView extends ScrollView {
    // 内部的手势识别类
    private GestureDetector gestureDetector = new GestureDetector(new ScrollGestureListener());
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns off the faded top and bottom edges.
        setFadingEdgeLength(0);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean yl = super.onInterceptTouchEvent(ev);
        // The detector is called in its own statement, not inside a short-circuit &&, so it sees
        // every event even when super declines to intercept.
        boolean scl = gestureDetector.onTouchEvent(ev);
        Logger.debug("CustomScrollView", "---onInterceptTouchEvent---yl:" + yl + " scl:" + scl);
        return yl && scl;
    }

    /**
     * 滑动手势监听
     */
    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX > 0 向左滑动，distanceX < 0 向右滑动，distanceY > 0 向上滑动，distanceY < 0向下滑动
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                Logger.debug("CustomScrollView", "onScroll：true");
                return true;
            }
            Logger.debug("CustomScrollView", "onScroll：false");
            return false;
        }
    }
}
