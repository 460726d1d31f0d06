/*
 * Two-stock strategy chart where type 6 and every other type take different price flags, colours
 * and label positions. It holds both legs' stocks and prices plus the quantity, and every input
 * change recomputes through StockProfitCalculator. The calculator is built around this view and
 * can read the values back through the PolicyDisplay getters. setPolicyData copies labels and
 * scale into the base chart and, unlike the other views, also publishes data.label as the second
 * summary value. Drawing fills both boundary polygons in one net colour and a third polygon,
 * data.points, in an indicator colour chosen from the type and the signs of data.minLevel and
 * data.maxValue. It then writes up to two labels on the zero line.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lz.zs.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.PriceSelector;
import com.sellalia.policy.balance.ResettableChartData;
import com.sellalia.policy.balance.StockProfitCalculator;

public class PolicyTpView extends PolicyView implements PolicyDisplay {

    private StockInfo leftStock, rightStock;
    private int leftPrice, rightPrice;
    private int type;// 策略类型
    private int handNum = 1;// 委托数量
    private ResettableChartData data;
    /**
     * Field-initialised with this view, so the setters can recalculate right after construction.
     */
    private StockProfitCalculator helper = new StockProfitCalculator(this);

    public PolicyTpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStock(StockInfo stock1, StockInfo stock2, int t) {
        leftStock = stock1;
        rightStock = stock2;
        type = t;

        // Type 6 defaults both legs with the true flag; any other type defaults both with false,
        // replacing any earlier leg prices.
        if (type == 6) {
            leftPrice = PriceSelector.selectPrice(leftStock, true);
            rightPrice = PriceSelector.selectPrice(rightStock, true);
        } else {
            leftPrice = PriceSelector.selectPrice(leftStock, false);
            rightPrice = PriceSelector.selectPrice(rightStock, false);
        }

        helper.calculate();
    }

    public void setHandNum(int num) {
        handNum = num;

        helper.calculate();
    }

    public void setLeftPrice(int price) {
        leftPrice = price;

        helper.calculate();
    }

    public void setRightPrice(int price) {
        rightPrice = price;

        helper.calculate();
    }

    @Override
    public StockInfo getLeftStock() {
        return leftStock;
    }

    @Override
    public StockInfo getRightStock() {
        return rightStock;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setPolicyData(ResettableChartData data) {
        this.data = data;

        xLabels.clear();
        xLabels.addAll(data.bottomLabels);
        yLabels.clear();
        yLabels.addAll(data.axisLabels);

        maxPrice = this.data.maxX;
        minPrice = this.data.minX;
        maxIndex = this.data.tickB;
        scale = this.data.tickA;


        stats.first = data.ykphLabel;
        // The second slot carries the extra level label that drawAxes writes under the zero line.
        stats.second = data.label;
        stats.third = data.upperLabel;
        stats.fourth = data.lowerLabel;

        if (listener != null) {
            listener.onResult(stats);
        }

        invalidate();
    }

    @Override
    public int getHandNum() {
        return handNum;
    }

    @Override
    public int getLeftPrice() {
        return leftPrice;
    }

    @Override
    public int getRightPrice() {
        return rightPrice;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // No fills or labels are drawn until a result has been delivered.
        if (data == null) {
            return;
        }

        // 绘制盈亏区域
        drawAxes(canvas);
    }

    private void drawAxes(Canvas canvas) {
        int color;
        int indicatorColor;

        //net profitColor
        if (type == 6) {
            color = resources.getColor(R.color.ql_price_up);
        } else {
            color = resources.getColor(R.color.ql_price_down);
        }

        //max level color
        if (type == 7 && data.minLevel > 0) {
            indicatorColor = resources.getColor(R.color.ql_price_up);
        } else if (type == 7 && data.maxValue < 0) {
            indicatorColor = resources.getColor(R.color.ql_price_down);
        } else if (type == 6) {
            indicatorColor = resources.getColor(R.color.ql_price_down);
        } else {
            indicatorColor = resources.getColor(R.color.ql_price_up);
        }

        Paint paint = getFillPaint();

        paint.setColor(color);
        // The boundary regions are painted first, so data.points is drawn over them.
        drawPolygon(canvas, paint, data.leftBoundary);

        paint.setColor(color);
        drawPolygon(canvas, paint, data.rightBoundary);

        paint.setColor(indicatorColor);
        drawPolygon(canvas, paint, data.points);

        //breakeven label
        if (!TextUtils.isEmpty(data.ykphLabel)) {
            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28.0f);

            // For types other than 6, the break-even label is pinned to the left edge of the plot
            // rather than placed at a price.
            float x = originX + 2;
            float y = paddingTop + (plotHeight / scale) * (0 + maxIndex);

            if (type == 6) {
                // Example: minPrice 100, maxPrice 300, plotWidth 800 and ykph 150 move x by 4 × 50
                // = 200 px.
                x += ((plotWidth) / (maxPrice - minPrice)) * (data.ykph - minPrice);
            }

            String text = "盈亏平衡点:" + data.ykphLabel;
            // Left-aligned at x and lifted 8 px above the zero line.
            canvas.drawText(text, x, y - 8, paint);
        }

        //max level label
        if (TextUtils.isEmpty(data.label)) {
            return;
        }

        paint.setColor(resources.getColor(R.color.ql_text_main));
        paint.setTextSize(28.0f);

        float x = originX + 2;
        float y = paddingTop + (plotHeight / scale) * (0 + maxIndex);

        // Type 6 anchors the second label at the plot's right edge; other types anchor it at the
        // maxLevel price, using the same linear mapping as the polygons.
        if (type == 6) {
            x += plotWidth;
        } else {
            x += ((plotWidth) / (maxPrice - minPrice)) * (data.maxLevel - minPrice);
        }

        String text = "盈亏平衡点:" + data.label;

        float textWidth = measureText(paint, text);
        float textHeight = textHeight(paint);

        // The label ends 10 px left of the anchor and drops one text height below the zero line,
        // so it sits under the break-even label drawn above that line.
        canvas.drawText(text, x - textWidth - 10, y + textHeight, paint);
    }
}
