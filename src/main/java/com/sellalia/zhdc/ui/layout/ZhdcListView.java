/*
 * A ListView that ignores the height its parent offers and measures itself with a very large
 * AT_MOST limit. As a result it sizes itself to the total height of all its rows rather than
 * scrolling inside a bounded height.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ZhdcListView extends ListView {
    public ZhdcListView(Context context) {
        super(context);
    }

    public ZhdcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZhdcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
