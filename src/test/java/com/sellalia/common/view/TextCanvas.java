package com.sellalia.common.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/** For the chart tests: keeps the texts a chart writes, in order; lines and paths are not of interest. */
class TextCanvas extends Canvas {
    final List<String> texts = new ArrayList<>();

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // Texts are kept in draw order, and the chart tests find labels by their position in this
        // list.
        texts.add(text);
    }

    /**
     * Lines draw nothing here. A test can override drawPath, as TrendViewTest does, to look at the
     * paths.
     */
    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
    }

    @Override
    public void drawPath(Path path, Paint paint) {
    }
}
