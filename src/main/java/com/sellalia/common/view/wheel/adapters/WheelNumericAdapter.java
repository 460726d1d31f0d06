package com.sellalia.common.view.wheel.adapters;

import android.content.Context;

/**
 * Wheel items for the whole numbers minValue..maxValue, shown through format when it is given
 * (for example "%02d"), else as plain numbers.
 */
public class WheelNumericAdapter extends AbstractWheelTextAdapter {

    private int minValue;
    private int maxValue;
    private final String format;

    public WheelNumericAdapter(Context context, int itemResource, int itemTextResource, int current,
                               int currentTextSize, int normalTextSize, int minValue, int maxValue,
                               String format) {
        super(context, itemResource, itemTextResource, current, currentTextSize, normalTextSize);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    /**
     * The wheel learns of a new range only after notifyDataChanged is called.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // Inclusive range, clamped to 0 when maxValue < minValue; for example 0..59 gives 60
        // items.
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Index 0 is minValue; for example minValue 1, index 4 gives 5, shown as "05" with "%02d".
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
