package com.sellalia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import java.lang.reflect.Field;

/**
 * Android 8.0 上透明或浮动窗口的 Activity 不能固定屏幕方向 (会抛出异常), 这里判断并解除固定.
 */
public class OrientationUtils {

    private static final String TAG = "OrientationUtils";

    public static boolean isTranslucentOrFloating(Activity activity) {
        // Both attributes come from the activity's theme. Their order in this array sets indices 0
        // and 1 below.
        TypedArray ta = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        try {
            return ta.getBoolean(0, false) || ta.getBoolean(1, false);
        } finally {
            // The array is recycled in finally, so it is returned even when a read throws.
            ta.recycle();
        }
    }

    /**
     * 把 Activity 声明的屏幕方向改为不指定
     */
    public static boolean fixOrientation(Activity activity) {
        try {
            // Reads a private framework field by reflection. Any failure is logged, returns false,
            // and leaves the orientation unchanged.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(activity);
            // This writes into the activity's own ActivityInfo object, not a copy.
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "fixOrientation: " + e.toString());
            return false;
        }
    }
}
