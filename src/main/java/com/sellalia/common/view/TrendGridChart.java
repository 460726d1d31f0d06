package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lz.zs.R;

/**
 * Grid of the intraday chart: a price area of six rows above a volume area of three rows, both
 * split into the four trading hours by dashed verticals. Subclasses draw their data inside
 * priceTop..priceBottom and volumeTop..volumeBottom, between leftPadding and the width less
 * rightPadding.
 */
public class TrendGridChart extends View {

    /**
     * The nine rows together share the height left after the margins and the gap.
     */
    private static final int PRICE_ROWS = 6;
    private static final int VOLUME_ROWS = 3;

    protected float leftPadding = 3, rightPadding = 3;
    protected float textSize;
    protected float chartWidth;
    protected float rowHeight;
    protected float priceTop, priceBottom, priceHeight;
    protected float volumeTop, volumeBottom, volumeHeight;
    /** The horizontal centre of the chart. */
    protected float touchOffsetX;
    /** The area that takes touches: both charts. */
    protected Rect chartRect = new Rect();

    private final Paint framePaint = new Paint();
    private final Paint gridPaint = new Paint();

    public TrendGridChart(Context context) {
        super(context);
        init(context);
    }

    public TrendGridChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrendGridChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        textSize = context.getResources().getDimension(R.dimen.text_coordinate);
        framePaint.setColor(Color.GRAY);
        framePaint.setStrokeWidth(2);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 8 px on and 8 px off, with a phase of 1.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 1));
        // Drawn on a software layer, so the DashPathEffect is applied to the drawLine grid lines.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All layout fields stay zero until the first size change, so this runs before the first
        // real draw.
        computeLayout(w, h);
    }

    /**
     * The price area starts at the top and the volume area at the bottom, one text line apart;
     * the nine rows share the rest of the height equally.
     */
    protected void computeLayout(int w, int h) {
        chartWidth = w - leftPadding - rightPadding;
        float gap = textSize;
        // A 2 px margin at the top and at the bottom, plus a gap of one text size between the
        // areas. Example: h = 400 and textSize = 30 give (400 - 34) / 9 ≈ 40.7 px per row, so the
        // price area is about 244 px and the volume area about 122 px.
        rowHeight = (h - 2 - gap - 2) / (PRICE_ROWS + VOLUME_ROWS);
        priceTop = 2;
        priceHeight = rowHeight * PRICE_ROWS;
        priceBottom = priceTop + priceHeight;
        volumeTop = priceBottom + gap;
        volumeHeight = rowHeight * VOLUME_ROWS;
        volumeBottom = volumeTop + volumeHeight;
        touchOffsetX = leftPadding + chartWidth / 2;
        // Truncated to whole pixels, so it can lie up to a pixel inside the float bounds.
        chartRect.set((int) leftPadding, (int) priceTop, (int) (w - rightPadding), (int) volumeBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getWidth() - rightPadding;
        drawArea(canvas, priceTop, PRICE_ROWS, right);
        drawArea(canvas, volumeTop, VOLUME_ROWS, right);
    }

    private void drawArea(Canvas canvas, float top, int rows, float right) {
        float bottom = top + rowHeight * rows;
        canvas.drawLine(leftPadding, top, right, top, framePaint);
        canvas.drawLine(leftPadding, bottom, right, bottom, framePaint);
        canvas.drawLine(leftPadding, top, leftPadding, bottom, framePaint);
        canvas.drawLine(right, top, right, bottom, framePaint);
        // Only the inner row lines are dashed; the top and bottom were drawn solid just above.
        for (int i = 1; i < rows; i++) {
            canvas.drawLine(leftPadding, top + rowHeight * i, right, top + rowHeight * i, gridPaint);
        }
        for (int i = 1; i < 4; i++) {
            // Verticals at a quarter, a half and three quarters of chartWidth, splitting the area
            // into the four hours.
            float x = leftPadding + chartWidth * i / 4;
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }
    }

    public float measureTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    /**
     * Line height of paint's text, from ascent to descent.
     */
    public float getTextHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }
}
