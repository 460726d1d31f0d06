package com.sellalia.utils;

import android.view.View;

/**
 * 在列表项的视图中查找子视图
 */
public class ViewUtils {

    public static View findView(View parent, int id) {
        // Returns null when neither parent nor any view under it has the id.
        return parent.findViewById(id);
    }
}
