package com.sellalia.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 屏幕尺寸
 */
public class ScreenUtils {

    private static int sScreenWidth;
    private static int sScreenHeight;

    /**
     * 读取当前的屏幕宽高 (横竖屏切换后重新读取)
     */
    public static void init(Context context) {
        // Values are in pixels and come from the given context's resources.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sScreenWidth = dm.widthPixels;
        sScreenHeight = dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        // The values are read again on every call, so a rotation is reflected. The fields only
        // keep the last read.
        init(context);
        return sScreenWidth;
    }

    public static int getScreenHeight(Context context) {
        init(context);
        return sScreenHeight;
    }

    /**
     * 状态栏的高度; 没有时为 0
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimension is looked up by name. An id of 0 means it is absent.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 控件按内容测量的宽高 {宽, 高}
     */
    public static int[] getViewSize(View view) {
        // An unspecified spec of size 0 lets the view take the size of its content. It also
        // replaces the view's measured size until the next layout.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }
}
