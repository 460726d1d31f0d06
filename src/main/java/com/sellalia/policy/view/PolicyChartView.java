/*
 * Base chart view that draws an empty coordinate frame. Each onDraw recomputes the plot geometry
 * from the current view size, fills the plot rectangle white, draws the two axes and overlays a
 * dashed grid. The geometry fields are protected so that subclasses drawing after super.onDraw can
 * map data into the same frame. The plot starts one eighth of the width in from the left to leave
 * room for y labels, and the grid splits it into 8 columns and 10 rows.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

public class PolicyChartView extends View {
    
    // 虚线样式
    private static final PathEffect dashEffect = new DashPathEffect(new float[]
            {8, 6, 8, 6}, 1);
    
    public int viewHeight;// 页面高度
    public int viewWidth;// 页面宽度
    public float textSize = 22f;// 坐标文字字体大小
    protected float paddingTop = 20;
    protected float paddingBottom = 60;
    protected float paddingRight = 20;

    protected float plotHeight;// 坐标图高度
    protected float plotWidth;// 坐标宽度
    protected float originX;// 坐标原点x
    protected float originY;// 坐标原点y
    protected float stepX;// X步长
    protected float stepY;// Y步长
    
    public PolicyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 3.设置背景
        setBackgroundResource(android.R.color.transparent);

        // 4.计算坐标系
        measureAxes();

        // 5.绘制背景坐标系
        drawAxes(canvas);
    }

    // 4.1.测量坐标系
    private void measureAxes() {
        viewHeight = getHeight();
        viewWidth = getWidth();

        // Example: an 800×400 view gives originX 100, originY 340, plotHeight 320, plotWidth 680,
        // stepY 32 and stepX 85.
        originX = viewWidth / 8.0f;
        originY = viewHeight - paddingBottom;
        plotHeight = viewHeight - paddingTop - paddingBottom;
        plotWidth = viewWidth - originX - paddingRight;

        stepY = plotHeight / 10;
        stepX = plotWidth / 8;
    }

    // 5.0.绘制背景坐标系
    private void drawAxes(Canvas canvas) {
        Paint paint = new Paint();

        // 绘制白色背景
        paint.setColor(Color.WHITE);
        // Only the plot area is filled; the left label margin and the bottom padding keep the
        // transparent background.
        canvas.drawRect(originX, paddingTop, viewWidth - paddingRight, originY, paint);

        // 绘制X Y轴
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4f);

        // The 4 px stroke is centred on originX, which is why the grid and the data mapping start
        // at originX + 2.
        canvas.drawLine(originX, paddingTop, originX, originY, paint);// Y轴
        canvas.drawLine(originX, originY, viewWidth - paddingRight, originY, paint);// X轴

        // 绘制网格虚线
        drawGrid(canvas);
    }

    // 5.1.2.绘制表格
    private void drawGrid(Canvas canvas) {
        Paint paint = new Paint();

        // 画虚线
        paint.setStrokeWidth(1.0f);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setPathEffect(dashEffect);

        float x, y;

        for (int i = 1; i <= 7; i++) { // 绘制7条竖向虚线
            x = originX + 2 + stepX * i;

            canvas.drawLine(x, paddingTop, x, originY, paint);
        }

        // Rows 1 to 9 are interior; row 0 is the top edge and row 10 coincides with the X axis at
        // originY.
        for (int i = 1; i <= 9; i++) {// 绘制9条横向虚线
            x = originX + 2;
            y = paddingTop + stepY * i;

            canvas.drawLine(x, y, viewWidth - paddingRight, y, paint);
        }
    }
}
