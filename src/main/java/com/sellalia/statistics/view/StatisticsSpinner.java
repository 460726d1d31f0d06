/*
 * Extends the AppCompat spinner so that selecting the already-selected position still notifies the
 * item-selected listener. It also keeps a public flag that is raised whenever the spinner is
 * clicked open and lowered only through setDropDownMenuShown.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * 持仓统计顶部下拉菜单
 */
public class StatisticsSpinner extends AppCompatSpinner {
    /**
     * Raised in performClick; only setDropDownMenuShown lowers it.
     */
    public boolean dropDownShown = false;

    public StatisticsSpinner(Context context) {
        super(context);
    }

    public StatisticsSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public StatisticsSpinner(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The base spinner sends no callback when the position is unchanged, so one is sent by
        // hand; a listener must already be set or this call throws.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public boolean performClick() {
        dropDownShown = true;
        return super.performClick();
    }

    public void setDropDownMenuShown(boolean dropDownShown) {
        this.dropDownShown = dropDownShown;
    }

    @Override
    public void setSelection(int position) {
        // Same re-selection callback as the two-argument form, with the same need for a listener.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
