/*
 * Draws statistics charts for two value series on top of whatever the base view draws.
 * updateSeries turns the values into coordinates according to type: line segments for 5, stacked
 * bars plus a shaded column for the smallest total for 6, and side-by-side bars for every other
 * type. onDraw then paints these in order. upperRects, lowerRects and highlightRect are shared
 * between the two steps and are rebuilt on each update. Coordinates come from valueToY and from
 * labelPoints, xStep, level2Y and the other fields of the base class.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.lz.zs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 描述: 统计图控件，绘制并列柱状图、堆叠柱状图和折线图
 */

public class StatisticsView extends BaseStatisticsView {

    /**
     * redPaint fills the upper series and putBgPaint the lower one, and maskPaint shades the
     * highlighted stacked column.
     */
    private Paint redPaint;
    private Paint putBgPaint;
    private Paint maskPaint;
    private Paint blackPaint;

    /**
     * Each entry is {left, top, right, bottom} for a bar, or {x0, y0, x1, y1} for one line segment
     * when type is 5.
     */
    private List<float[]> upperRects = new ArrayList<>();
    /**
     * Holds the lower series in the same layout as upperRects.
     */
    private List<float[]> lowerRects = new ArrayList<>();
    /**
     * Set only by layoutStacked, and null after any other layout.
     */
    private float[] highlightRect;

    /**
     * A TreeMap, so its entries come out in ascending index order before they are sorted by total.
     */
    private Map<Integer, Double> sumByIndex = new TreeMap<>();
    List<Map.Entry<Integer, Double>> sortedEntries = new ArrayList<>();

    public StatisticsView(Context context) {
        super(context);
    }

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView(Context ctx) {
        super.initView(ctx);

        redPaint = new Paint();
        putBgPaint = new Paint();
        maskPaint = new Paint();
        blackPaint = new Paint();

        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(2);
        redPaint.setDither(true);

        putBgPaint.setStyle(Paint.Style.FILL);
        putBgPaint.setColor(ContextCompat.getColor(ctx, R.color.ql_txbj_put_bg));
        putBgPaint.setStrokeWidth(2);
        putBgPaint.setDither(true);

        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setStrokeWidth(2);
        maskPaint.setDither(true);
        maskPaint.setColor(ContextCompat.getColor(ctx, R.color.translucent_black));

        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setStrokeWidth(2);
        blackPaint.setDither(true);
        blackPaint.setColor(Color.BLACK);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 堆叠柱状图中高亮总和最小的一列
        if (highlightRect != null && type == 6)
            canvas.drawRect(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3], maskPaint);

        // The mask is drawn first so that the bars appear above it, and the lower series is drawn
        // last among the shapes.
        drawRects(canvas, upperRects, redPaint);
        drawRects(canvas, lowerRects, putBgPaint);

        // The base class draws last, so its content ends up above the bars and lines.
        super.onDraw(canvas);
    }

    private void drawRects(Canvas canvas, List<float[]> rects, Paint paint) {
        for (float[] rect : rects) {
            // Types 2 and 4 go through drawBar so that bars below the zero line are handled. Type
            // 5 entries are line segments, and every other type is drawn as a plain rectangle.
            if (type != 2 && type != 4) {
                if (type == 5) {
                    drawLineSet(canvas, rect, paint);
                } else {
                    canvas.drawRect(rect[0], rect[1], rect[2], rect[3], paint);
                }
            } else {
                drawBar(canvas, rect, paint);
            }
        }
    }

    // 柱子在零线以下时交换上下边
    private void drawBar(Canvas canvas, float[] rect, Paint paint) {
        // When the computed top is at or below level2Y, the two vertical edges are passed to
        // drawRect in swapped order.
        if (rect[1] >= level2Y)
            canvas.drawRect(rect[0], rect[3], rect[2], rect[1], paint);
        else
            canvas.drawRect(rect[0], rect[1], rect[2], rect[3], paint);
    }

    private void drawLineSet(Canvas canvas, float[] line, Paint paint) {
        // drawLines draws one line for each group of four floats, so each stored entry yields
        // exactly one segment.
        canvas.drawLines(line, paint);
    }

    @Override
    public void updateSeries(List<Double> upperValues, List<Double> lowerValues, List<Double> texts) {

        // Everything from the previous update is cleared first, so values from old series never
        // mix with new ones.
        upperRects.clear();
        lowerRects.clear();
        sumByIndex.clear();
        sortedEntries.clear();
        highlightRect = null;

        // 5: 折线图, 6: 堆叠柱状图, 其它: 并列柱状图
        if (type == 5) {
            layoutLines(upperValues, lowerValues);
        } else if (type == 6) {
            layoutStacked(upperValues, lowerValues);
        } else {
            layoutGrouped(upperValues, lowerValues);
        }
        // Schedules onDraw so that the new geometry gets painted.
        invalidate();
    }

    /**
     * Every index needs an entry in labelPoints. The upper list must not be longer than the lower
     * list, or the lookups of lowerRects and sumByIndex fail. An empty lower list makes
     * sortedEntries.get(0) throw.
     */
    private void layoutStacked(final List<Double> upperValues, List<Double> lowerValues) {

        float bottom = getBarBottom();
        int index = 0;

        for (double lower : lowerValues) {
            float x = labelPoints.get(index)[0];
            // Each bar is inset by a quarter step on both sides. For example, with x=100 and
            // xStep=40 it spans 111 to 130.
            float left = x + xStep / 4f + 1;
            float top = valueToY(lower);
            float right = x + xStep - xStep / 4f;

            lowerRects.add(new float[]{left, top, right, bottom});
            // Starts the column total with the lower value; the upper loop then adds to it.
            sumByIndex.put(index, lower);
            ++index;
        }

        index = 0;

        for (double upper : upperValues) {

            float[] lowerRect = lowerRects.get(index);
            float left = lowerRect[0];
            // valueToY(upper) minus the baseline is the upper bar's height as a negative offset, so the
            // upper bar sits on top of the lower one. For example, with a baseline of 400,
            // valueToY=351 and lower top=300, the upper top is 251.
            float top = lowerRect[1] + valueToY(upper) - (getBarBottom() + 1);
            float right = lowerRect[2];
            // The upper bar's bottom is the lower bar's top, so the two bars touch.
            bottom = lowerRect[1];

            upperRects.add(new float[]{left, top, right, bottom});
            sumByIndex.put(index, sumByIndex.get(index) + upper);
            ++index;
        }

        sortedEntries.addAll(sumByIndex.entrySet());

        // Sorts ascending by total. Collections.sort is stable, so when totals tie, the lowest
        // index stays first.
        Collections.sort(sortedEntries,
                new Comparator<Map.Entry<Integer, Double>>() {
                    @Override
                    public int compare(Map.Entry<Integer, Double> lhs, Map.Entry<Integer, Double> rhs) {
                        return compareEntries(lhs, rhs);
                    }

                    public int compareEntries(Map.Entry<Integer, Double> e1, Map.Entry<Integer, Double> e2) {
                        return e1.getValue().compareTo(e2.getValue());
                    }
                }
        );

        // The column with the smallest total of lower and upper values is highlighted.
        int minIndex = sortedEntries.get(0).getKey();
        float left = labelPoints.get(minIndex)[0];

        // The highlight runs the full chart height, from paddingTop to minimumHeight, over one
        // xStep-wide column.
        highlightRect = new float[]{left, paddingTop, left + xStep, minimumHeight};
    }

    private void layoutGrouped(final List<Double> upperValues, List<Double> lowerValues) {

        float bottom = getBarBottom();
        int index = 0;

        for (double upper : upperValues) {
            float left = labelPoints.get(index)[0];
            float center = left + xStep / 2f;
            float top = valueToY(upper);

            // The upper bar fills the left half of the slot and the lower bar the right half. For
            // example, with left=100 and xStep=40, upper spans 102 to 120 and lower spans 120 to
            // 138.
            upperRects.add(new float[]{left + 2, top, center, bottom});
            ++index;
        }

        index = 0;

        for (double lower : lowerValues) {
            float left = labelPoints.get(index)[0];
            float center = left + xStep / 2f;
            float top = valueToY(lower);
            float right = left + xStep - 2;

            lowerRects.add(new float[]{center, top, right, bottom});
            ++index;
        }
    }

    private void layoutLines(final List<Double> upperValues, List<Double> lowerValues) {
        // n values give n-1 segments, because the last index adds nothing.
        for (int i = 0; i < upperValues.size(); i++) {
            addLineSegment(upperValues, upperRects, i);
        }

        for (int i = 0; i < lowerValues.size(); i++) {
            addLineSegment(lowerValues, lowerRects, i);
        }
    }

    // 每段折线从上一段的终点连到下一个点
    private void addLineSegment(List<Double> values, List<float[]> container, int index) {
        if (index == 0) {
            // The first segment joins points 0 and 1, each shifted right by xStep. This needs
            // entries at index 1 in both labelPoints and values.
            float startX = labelPoints.get(index)[0] + xStep;
            float startY = valueToY(values.get(index));
            container.add(new float[]{startX, startY, labelPoints.get(index + 1)[0] + xStep, valueToY(values.get(index + 1))});
        } else if (index != values.size() - 1) {
            // Later segments start where the previous one ended, so segment i always runs from
            // point i to point i+1.
            float startX = container.get(index - 1)[2];
            float startY = container.get(index - 1)[3];
            container.add(new float[]{startX, startY, labelPoints.get(index + 1)[0] + xStep, valueToY(values.get(index + 1))});
        }
    }

    private float getBarBottom() {
        // With negative values the bars stand on the zero line at level2Y; otherwise they stand on
        // the chart bottom, minimumHeight.
        return minValue < 0 ? level2Y - 1 : minimumHeight - 1;
    }

    /**
     * This is a linear map with maxValue at the top. For example, with paddingTop=0,
     * minimumHeight=400, maxValue=100 and value=50, the result is 201. A maxValue of 0 gives an
     * infinite or NaN coordinate.
     */
    private float valueToY(double value) {

        if (minValue < 0) {
            // When values can be negative, maxValue maps to paddingTop+1, zero maps to level2Y+1,
            // and negative values fall below level2Y.
            return (float) (level2Y - (level2Y - paddingTop) * value / maxValue + 1);
        }
        return (float) (minimumHeight - (minimumHeight - paddingTop) * value / maxValue + 1);
    }
}
