/*
 * Puts drawable resources around a TextView or RadioButton at their natural size, and an id of 0
 * means no drawable on that side. From API 17 the platform call loads and sizes them. Older
 * versions load each drawable, give it bounds from its minimum size and then attach it.
 */
package com.sellalia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RadioButton;
import android.widget.TextView;

public class DrawableUtils {

    public static void setCompoundDrawables(Context context, TextView tv, int left, int top, int right, int bottom) {
        if (tv == null) {
            return;
        }
        // From API 17 the ids go to start, top, end and bottom, so left and right swap in a
        // right-to-left layout; the older branch places them by absolute left and right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        } else {
            Drawable leftDrawable = left == 0 ? null : context.getResources().getDrawable(left);
            Drawable topDrawable = top == 0 ? null : context.getResources().getDrawable(top);
            Drawable rightDrawable = right == 0 ? null : context.getResources().getDrawable(right);
            Drawable bottomDrawable = bottom == 0 ? null : context.getResources().getDrawable(bottom);

            // setCompoundDrawables uses the bounds already on each drawable, so they are set
            // first; a drawable's default bounds are empty and it would not show.
            if (leftDrawable != null) {
                setDrawableBounds(leftDrawable);
            }
            if (topDrawable != null) {
                setDrawableBounds(topDrawable);
            }
            if (rightDrawable != null) {
                setDrawableBounds(rightDrawable);
            }
            if (bottomDrawable != null) {
                setDrawableBounds(bottomDrawable);
            }

            tv.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        }
    }

    /**
     * Same steps as the TextView overload; the compiler picks this one for arguments typed as
     * RadioButton.
     */
    public static void setCompoundDrawables(Context context, RadioButton tv, int left, int top, int right, int bottom) {
        if (tv == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        } else {
            Drawable leftDrawable = left == 0 ? null : context.getResources().getDrawable(left);
            Drawable topDrawable = top == 0 ? null : context.getResources().getDrawable(top);
            Drawable rightDrawable = right == 0 ? null : context.getResources().getDrawable(right);
            Drawable bottomDrawable = bottom == 0 ? null : context.getResources().getDrawable(bottom);

            if (leftDrawable != null) {
                setDrawableBounds(leftDrawable);
            }
            if (topDrawable != null) {
                setDrawableBounds(topDrawable);
            }
            if (rightDrawable != null) {
                setDrawableBounds(rightDrawable);
            }
            if (bottomDrawable != null) {
                setDrawableBounds(bottomDrawable);
            }

            tv.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        }
    }

    private static void setDrawableBounds(Drawable drawable) {
        // The base Drawable reports its intrinsic size as the minimum, or 0 when it has none.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    }
}
