/*
 * Shared base for the strategy charts. On top of the PolicyChartView frame, it draws x-axis labels
 * under the plot and y-axis labels to the left of it. It also gives subclasses helpers that fill
 * polygons of price/index points. Subclasses fill xLabels and yLabels and set minPrice, maxPrice,
 * maxIndex and scale. drawPolygon maps each point's price linearly across plotWidth, and its index
 * downward from maxIndex in plotHeight/scale units. stats holds summary labels that subclasses
 * fill and pass to the optional OnResultListener. All positions come from geometry recomputed in
 * the superclass onDraw, so the helpers are meant to run after super.onDraw within the same draw.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.lz.zs.R;
import com.sellalia.policy.balance.ChartPoint;
import com.sellalia.policy.balance.ProfitLabels;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PolicyView extends PolicyChartView {

    private static final String TAG = PolicyView.class.getSimpleName();
    protected Resources resources;
    public List<String> xLabels;// 横坐标上的文字
    public List<String> yLabels;// 纵坐标上的文字
    protected int minPrice;// 最小价位
    protected int maxPrice;// 最大价位
    /**
     * The y index shown at the top of the plot; a point at this index maps to paddingTop.
     */
    protected int maxIndex;
    /**
     * The number of y units spanning plotHeight; it divides the height when mapping indices to
     * pixels.
     */
    protected int scale;
    protected OnResultListener listener;
    protected ProfitLabels stats = new ProfitLabels();

    public PolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = context.getResources();
        xLabels = new ArrayList<>();
        yLabels = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass recomputes geometry first, so both label passes below use the current
        // view size.
        super.onDraw(canvas);
        // 5.2.绘制X轴坐标
        drawGrid(canvas);
        // 5.4.绘制坐标系标记
        drawAxes(canvas);
    }

    // 5.4.绘制坐标系标记
    private void drawAxes(Canvas canvas) {

        // Before any data arrives, the label lists are empty and no y labels are drawn.
        if (yLabels == null || yLabels.size() == 0) return;
        Logger.debug(TAG, "----绘制Y轴坐标----");

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        float x, y;
        int count = 0;

        // 绘制Y轴坐标
        for (String str : yLabels) {

            // Each label is right-aligned, ending 6 px left of the Y axis.
            x = originX - measureText(paint, str) - 6;
            // Label n sits on grid row n: with paddingTop 20 and stepY 32, the third label (count
            // 2) is centred near y 84, then shifted by half the text height minus 6. Since the
            // frame has rows 0 to 10, an eleventh label would land on the X axis.
            y = paddingTop + (stepY * count) + textHeight(paint) / 2 - 6;

            // Any label containing '-' is treated as negative and gets the down colour; "0" and
            // the "损益值" header use the skin's main text colour; everything else gets the up
            // colour.
            if (str.contains("-")) {
                paint.setColor(resources.getColor(R.color.ql_price_down));
            } else if (str.equals("0") || str.equals("损益值")) {
                paint.setColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
            } else {
                paint.setColor(resources.getColor(R.color.ql_price_up));
            }

            canvas.drawText(str, x, y, paint);
            count++;
        }
    }

    // 5.2.绘制X轴坐标
    private void drawGrid(Canvas canvas) {
        if (xLabels == null || xLabels.size() == 0) return;
        Logger.debug(TAG, "----绘制X轴坐标----");
        Paint paint = new Paint();
        paint.setColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        // The baseline is placed inside the bottom padding, centred by the text height and pushed
        // down by textSize.
        float y = originY + (paddingBottom - textHeight(paint)) / 2 + textSize;

        int count = 0;
        int size = xLabels.size();

        // 绘制X轴坐标
        for (String str : xLabels) {
            // count is incremented before drawing, so label k (1-based) centres at originX + 2k ×
            // stepX. With stepX 85, the first label is at +170 and the fourth at +680, the right
            // edge of the plot.
            count++;
            // The final label is right-aligned instead of centred so that it does not run past the
            // plot's right edge.
            if (count == size) {// 绘制x最后一个坐标
                canvas.drawText(str, originX + stepX * 2 * count - measureText(paint, str), y,
                        paint);
                continue;
            }
            canvas.drawText(str, originX + stepX * 2 * count - measureText(paint, str) / 2, y, paint);
        }
    }


    /**
     * A new Paint is returned on each call, so colour and text-size changes made by one caller do
     * not carry over to the next.
     */
    protected Paint getFillPaint() {
        Paint paint = new Paint();
        paint.setPathEffect(new CornerPathEffect(2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        return paint;
    }

    protected void drawPolygon(Canvas canvas, Paint paint, List<ChartPoint> list) {

        // A null or empty boundary draws nothing, which lets a model leave a region out.
        if (list == null || list.size() == 0) {
            return;
        }

        Path path = new Path();
        int count = 0;

        for (ChartPoint point : list) {
            //相对于原点的x轴坐标价格
            // originX + 2 + (横坐标的总长度/商品的价格区间) * (当前点对应的实际价格与最低价格的差值)
            float x = originX + 2 + ((plotWidth) / (maxPrice - minPrice)) * (point.price - minPrice);
            //相对于原点的y轴坐标
            // Y轴坐标划分单位的大小 * (当前点对应的Y轴坐标值与最大Y轴坐标值的差值)
            float y = paddingTop + (plotHeight / scale) * (maxIndex - point.index);

            if (count == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            count++;
        }

        // Closing joins the last point back to the first, so the fill paint shades the enclosed
        // area.
        path.close();
        canvas.drawPath(path, paint);
    }


    protected float measureText(Paint paint, String text) {
        return paint.measureText(text);
    }

    protected float textHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative in FontMetrics, so this gives the full line height as a positive
        // value.
        return fm.descent - fm.ascent;
    }

    /**
     * Only one listener is held; setting another replaces it, and setting null stops
     * notifications.
     */
    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    public interface OnResultListener {
        void onResult(ProfitLabels stats);
    }
}
