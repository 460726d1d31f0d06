package com.sellalia.common.view.wheel.views;

/**
 * Told when the user starts scrolling the wheel and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    /**
     * Called once per scroll, only after onScrollingStarted.
     */
    void onScrollingFinished(WheelView wheel);
}
