/*
 * A TextView that centers its text and its left (or else right) compound drawable as one block.
 * Before the normal drawing, it moves the canvas so that block sits in the middle of the view's
 * width.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 文字与左右图标整体居中显示的TextView
 * */
public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each side drawable moves the canvas before the text is drawn. If both left and right are
        // set, only the left one shifts the canvas.
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                // Only the left drawable is measured here, so the block width counts a single
                // icon.
                drawCompoundDrawable(drawableLeft, canvas);
            }

            Drawable drawableRight = drawables[2];
            if (drawableRight != null && drawableLeft == null) {
                drawCompoundDrawable(drawableRight, canvas);
            }
        }
        // The text and drawables are drawn after the translate, so they shift together.
        super.onDraw(canvas);
    }

    /**
     * 根据文字的长度，图片距 文本边缘的距离，让整体部分居中显示
     * */
    private void drawCompoundDrawable(Drawable drawable, Canvas canvas) {
        // Measures the whole text as one line using the view's own paint.
        float textWidth = getPaint().measureText(getText().toString());
        int drawablePadding = getCompoundDrawablePadding();
        int drawableWidth = 0;
        drawableWidth = drawable.getIntrinsicWidth();
        float bodyWidth = textWidth + drawableWidth + drawablePadding;
        // For example, width 300, text 100, icon 24 and padding 8 give a body of 132, so the
        // canvas moves right by 84.
        canvas.translate((getWidth() - bodyWidth) / 2, 0);
    }

}
