package com.sellalia.utils;

import android.content.Context;

/**
 * dp/sp 与像素的换算
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel for positive values: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2sp(Context context, float px) {
        // Same rounding, using scaledDensity so the user's font scale is included.
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * 底部导航栏的高度, 弹出窗口显示在其上方; 没有时为 0
     */
    public static int getNavigationBarHeight(Context context) {
        // This is looked up by name from the platform resources. An id of 0 means the platform has
        // no such dimen.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
