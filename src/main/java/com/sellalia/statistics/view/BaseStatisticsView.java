/*
 * Draws a framed chart area with three dashed horizontal gridlines, five y-axis value labels, and
 * one x-axis tick and label per data value, leaving the plotted series to subclasses through
 * updateSeries. setData sorts the incoming lists, derives a five-step y range that starts at zero
 * or is symmetric about zero, and builds label positions. onMeasure computes the plot edges and
 * gridline levels, and rebuilds those positions when data is already present, so labels land
 * correctly whether data arrives before or after measurement. onDraw reads values, yValues,
 * labelTexts and labelPoints, which must stay index-aligned. Subclasses read the public geometry
 * fields to place their own drawing.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.feng.skin.manager.util.StringUtil;

import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件描述：Y轴坐标绘制类
 */

public abstract class BaseStatisticsView  extends View{
    public Context context;
    //坐标画笔
    private Paint paint;
    private TextPaint textPaint;
    //坐标线粗细
    private float strokeWidth=2.5f;
    //文字绘制大小
    private float textSizeDp=10;
    //View高度
    public float minimumHeight;
    //View宽度
    public float minimumWidth;
    //X轴刻度间隔
    public float xStep;
    //Y轴刻度间隔
    public float yStep;
    /**
     * Status bar height in pixels, read once in initView.
     */
    private int screenOffset;
    /**
     * The five y-axis tick values from minimum to maximum, built by setData; onMeasure rebuilds
     * labels only when exactly five are present.
     */
    private List<Double> values=new ArrayList<>();
    /**
     * Sorted x-axis data values; one tick and label is drawn for each.
     */
    public List<Double> yValues=new ArrayList<>();
    /**
     * One [x, baseline y] pair per yValues entry, in the same order.
     */
    public List<float[]> labelPoints=new ArrayList<>();
    /**
     * Five [x, baseline y] pairs for the y labels, index-aligned with values.
     */
    private List<float[]> labelTexts=new ArrayList<>();
    //padding值
    public float paddingLeft =20;
    public float paddingBottom=30;
    public float paddingTop=10;
    public float paddingRight=10;

    /**
     * After setData these hold the displayed range: zero to the maximum, or plus and minus the
     * largest magnitude when any value is negative.
     */
    public double maxValue;
    public double minValue;
    public double lastValue;
    public double firstValue;
    /**
     * 当前统计项
     */
    public int type;

    /**
     * Maps each x value to its pixel position; a repeated x value keeps the position of its last
     * occurrence.
     */
    public Map<Double, Float> valueToX = new HashMap<>();

    /**
     * Y pixel positions of the gridlines at one, two and three quarters of the plot height
     * measured from the top.
     */
    public float  level1Y;
    public float  level2Y;
    public float  level3Y;


    public BaseStatisticsView(Context context) {
        super(context);
        initView(context);
    }

    public BaseStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BaseStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    public void initView(final Context context) {
        this.context = context;
        screenOffset = ScreenUtils.getStatusBarHeight(context);
        // dp2px turns each dp padding into pixels for this display.
        paddingLeft = DensityUtils.dp2px(context, paddingLeft);
        paddingTop = DensityUtils.dp2px(context, paddingTop);
        paddingRight = DensityUtils.dp2px(context, paddingRight);
        paddingBottom = DensityUtils.dp2px(context, paddingBottom);
        paint = new Paint();
        paint.setDither(true);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setDither(true);

        textPaint.setTextSize(DensityUtils.dp2px(getContext(), textSizeDp));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextScaleX(1.f);
        textPaint.setSubpixelText(true);
    }


    /**
     * 测量图表区域并计算灰色虚线位置
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getMeasuredHeight();
        getMeasuredWidth();
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        // These are the right and bottom edges of the plot area, taken from the spec size rather
        // than the measured size; e.g. width spec 1080 with paddingRight 30 gives an edge at 1050.
        this.minimumWidth=(int)(MeasureSpec.getSize(widthMeasureSpec)-paddingRight);
        this.minimumHeight=(int)(MeasureSpec.getSize(heightMeasureSpec)-paddingBottom);
        gridlines.clear();
        // Splits the plot height into four bands; e.g. height spec 600, paddingBottom 90 and
        // paddingTop 30 give a bottom edge of 510, yStep 120 and levels 150, 270 and 390.
        yStep =(this.minimumHeight-paddingTop)/4;
         level2Y=paddingTop+yStep*2;
         level1Y=paddingTop+yStep*1;
         level3Y=paddingTop+yStep*3;
        gridlines.add(new float[]{paddingLeft,level1Y,this.minimumWidth,level1Y});
        gridlines.add(new float[]{paddingLeft,level2Y,this.minimumWidth,level2Y});
        gridlines.add(new float[]{paddingLeft,level3Y,this.minimumWidth,level3Y});
        // setData may have run while the levels were still 0, so the label positions are rebuilt
        // here from the fresh geometry.
        if (values.size() == 5 && !yValues.isEmpty()) {
            labelTexts.clear();
            labelPoints.clear();
            valueToX.clear();
            labelTexts.add(new float[]{getSpacingForValue(values.get(0)), shiftByPadding(minimumHeight)});
            labelTexts.add(new float[]{getSpacingForValue(values.get(1)), shiftByPadding(level3Y)});
            labelTexts.add(new float[]{getSpacingForValue(values.get(2)), shiftByPadding(level2Y)});
            labelTexts.add(new float[]{getSpacingForValue(values.get(3)), shiftByPadding(level1Y)});
            labelTexts.add(new float[]{getSpacingForValue(values.get(4)), shiftByPadding(paddingTop)});
            // Index 0 sits at paddingLeft, so the last of n points is one step short of the right
            // edge; e.g. width 1000 and 5 values give a step of 200.
            xStep = (minimumWidth - paddingLeft) / yValues.size();
            for (int i = 0; i < yValues.size(); i++) {
                labelPoints.add(new float[]{xForIndex(i), getxYTextZb()});
                valueToX.put(yValues.get(i), xForIndex(i));
            }
        }
        Log.e("YView","---minimumWidth = "+this.minimumWidth);
        Log.e("YView","---minimumHeight = "+this.minimumHeight);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // Outer frame of the plot area, drawn in grey with the thick stroke.
        canvas.drawRect(paddingLeft , paddingTop,minimumWidth , minimumHeight , paint);


        //灰色虚线绘制
        paint.setStrokeWidth(1);
        Path path=new Path();
        // Dashes of 8 px on and 8 px off for the gridlines.
        PathEffect effects=new DashPathEffect(new float[]{8,8,8,8},1);
        paint.setPathEffect(effects);
        for (float[] gridline : gridlines) {
            path.moveTo(gridline[0],gridline[1]);
            path.lineTo(gridline[2],gridline[3]);
            canvas.drawPath(path,paint);
        }
        // Clears the dash effect so the ticks drawn after it are solid.
        paint.setPathEffect(null);
        int i = 0;
        if (labelTexts.size() > 0) {
            for (float[] labelText : labelTexts) {
                // The value at index i is drawn at the i-th label position; this pairing relies on
                // both lists being built in the same order.
                canvas.drawText(StringUtil.formatTwoDecimals(values.get(i)), labelText[0], labelText[1], textPaint);
                i++;
            }
        }
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        if (labelPoints.size() > 0) {
            int j = 0;
            for (Double tempD : yValues) {
                float[] labelPoint = labelPoints.get(j);
                // Short tick rising 5 px from the bottom edge at each x position.
                canvas.drawLine(labelPoint[0], minimumHeight, labelPoint[0], minimumHeight - 5, paint);
                String str = String.format("%.2f", tempD);
                // Labels are thinned to every third value when the count is odd and every second
                // when even; e.g. 7 values label indices 0, 3 and 6, while 6 values label 0, 2 and
                // 4.
                if (j % (yValues.size() % 2 > 0 ? 3 : 2) == 0) {
                    //如果数字长度大于一个间隔距离。
                    if (xStep <= measureLabelWidth(str)) {
                        canvas.drawText(str, labelPoint[0], labelPoint[1], textPaint);
                    } else {
                        canvas.drawText(str, labelPoint[0] + xStep / 4, labelPoint[1], textPaint);
                    }
                }
                j++;
            }
        }

    }

    /**
     * Subclasses receive the two series and the x values here after setData has set up the axes.
     */
    public abstract void updateSeries(List<Double> aValue, List<Double> bValue, List<Double> xValue);

    //灰色虚线
    private List<float[]> gridlines = new ArrayList<>();
    //设置传入数据
    public void setData(List<Double> datesValue, List<Double> allValue, int type) {
        // Both lists must be non-empty, because get(0) would throw. Both are sorted in place, so
        // the caller's lists change order. Label positions use the current measured levels and are
        // computed again in onMeasure whenever the view is measured.
        this.type = type;

        values.clear();
        yValues.clear();
        labelPoints.clear();
        labelTexts.clear();
        valueToX.clear();

        Collections.sort(allValue);
        Collections.sort(datesValue);

        yValues.addAll(datesValue);
        firstValue = yValues.get(0);
        lastValue = yValues.get(yValues.size() - 1);

        minValue = allValue.get(0);
        maxValue = allValue.get(allValue.size() - 1);
        // A negative minimum makes the range symmetric; e.g. values from -30 to 20 become -30 to
        // 30 with ticks -30, -15, 0, 15, 30. With no negative value the floor is forced to 0, so 5
        // to 80 gives 0, 20, 40, 60, 80.
        if (minValue < 0) {
            minValue = -Math.max(Math.abs(maxValue), Math.abs(minValue));
            maxValue = -minValue;
        } else {
            minValue = 0;
        }
        double middle = (maxValue + minValue) / 2;
        double lowerMiddle = (middle + minValue) / 2;
        double upperMiddle = (maxValue + middle) / 2;
        values.add(minValue);
        values.add(lowerMiddle);
        values.add(middle);
        values.add(upperMiddle);
        values.add(maxValue);
        // These positions use whatever levels the last measure produced; before the first measure
        // they are 0.
        labelTexts.add(new float[]{getSpacingForValue(minValue), shiftByPadding(minimumHeight)});
        labelTexts.add(new float[]{getSpacingForValue(lowerMiddle), shiftByPadding(level3Y)});
        labelTexts.add(new float[]{getSpacingForValue(middle), shiftByPadding(level2Y)});
        labelTexts.add(new float[]{getSpacingForValue(upperMiddle), shiftByPadding(level1Y)});
        labelTexts.add(new float[]{getSpacingForValue(maxValue), shiftByPadding(paddingTop)});
        xStep = (minimumWidth - paddingLeft) / yValues.size();
        float startX = xStep;
        startX += paddingLeft;
        for (int i = 0; i < yValues.size(); i++) {
            labelPoints.add(new float[]{xForIndex(i), getxYTextZb()});
            valueToX.put(yValues.get(i), xForIndex(i));
        }
        // Schedules a redraw with the new labels.
        invalidate();
    }

    /**
     * Returns true for every event, so this view keeps receiving the whole gesture; it only logs
     * the coordinates.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float y = event.getY();
        final float x = event.getX();
        Log.e("YView","---y = "+y);
        Log.e("YView","---x = "+x);
        return true;
    }

    /**
     * 返回Y轴刻度文字左边起点坐标
     */
    private float getSpacingForValue(double value) {
        // Counts the characters of the integer part, including a minus sign, and divides the left
        // padding by at least 2; e.g. with 60 px padding, 5 gives 30, both 45 and 150 give 20, and
        // 1500 gives 15.
        int length = String.valueOf(Double.valueOf(value).intValue()).length();
        if (length < 2) {
            length = 2;
        } else if (length == 2) {
            length = 3;
        }
        return paddingLeft / length;
    }

    /**
     * Moves a label baseline down by a ninth of the bottom padding.
     */
    private float shiftByPadding(final float v) {
        return v + paddingBottom / 9;
    }

    /**
     * Pixel x of the point at this index, starting at the left padding.
     */
    private float xForIndex(final int index) {
        return (index) * xStep + paddingLeft;
    }

    /**
     * 获取x轴坐标y值
     */
    private float getxYTextZb() {
        // Baseline for the x labels, halfway into the bottom padding.
        return minimumHeight + paddingBottom / 2;
    }

    /**
     * Measures the text bounds with a new default Paint and returns the width after passing it
     * through DensityUtils.dp2px.
     */
    private float measureLabelWidth(String label) {
        TextView mTv = new TextView(context);
        mTv.setTextSize(10);
        Paint mPaint = new Paint();
        Rect rect = new Rect();
        mPaint.getTextBounds(label, 0, label.length(), rect);
        return DensityUtils.dp2px(context, rect.width());
    }
}
