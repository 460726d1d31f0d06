package com.sellalia.common.view.wheel.views;

/**
 * Told each time the wheel's current item changes, by a scroll or by setCurrentItem.
 */
public interface OnWheelChangedListener {
    /**
     * Values are item indexes; oldValue and newValue always differ.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
