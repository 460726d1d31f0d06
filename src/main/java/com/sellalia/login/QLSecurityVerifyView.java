/*
 * FrameLayout subclass with only the two-argument constructor, which inflation from XML layouts
 * uses.
 */
package com.sellalia.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class QLSecurityVerifyView extends FrameLayout {

    public QLSecurityVerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
