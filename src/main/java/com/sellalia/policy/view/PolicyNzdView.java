/*
 * Two-leg strategy chart. It holds a left and a right stock, their order prices, a strategy type
 * code and the quantity, and recomputes through ProfitLossCalculator whenever any input changes.
 * The calculator is built around this view and can read the values back through the PolicyDisplay
 * getters. setPolicyData takes the resulting ResettableChartData, copies its labels and scale into
 * the base chart, publishes the summary labels to the listener and redraws. Drawing fills the left
 * boundary polygon in the down colour and the right one in the up colour, then writes the
 * break-even label. Type 12 flips the default price flags and which side of the break-even point
 * the label goes.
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
import com.sellalia.policy.balance.ProfitLossCalculator;
import com.sellalia.policy.balance.ResettableChartData;

public class PolicyNzdView extends PolicyView implements PolicyDisplay {

    private StockInfo leftStock, rightStock;
    private int leftPrice, rightPrice;
    /**
     * Only the value 12 is tested in this class; every other value follows the same branch.
     */
    private int type;// 策略类型
    private int handNum = 1;// 委托数量
    private ResettableChartData data = null;
    private ProfitLossCalculator helper = null;

    public PolicyNzdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created after super(...) returns; the setters below call it, so it must exist before any
        // of them runs.
        helper = new ProfitLossCalculator(this);
    }

    public void setStock(StockInfo stock1, StockInfo stock2, int t) {
        leftStock = stock1;
        rightStock = stock2;
        type = t;

        // Type 12 defaults the left leg with the true flag and the right leg with false; any other
        // type uses the opposite pairing. Both prices are replaced, so previously set leg prices
        // are lost.
        if (type == 12) {
            leftPrice = PriceSelector.selectPrice(leftStock, true);
            rightPrice = PriceSelector.selectPrice(rightStock, false);
        } else {
            leftPrice = PriceSelector.selectPrice(leftStock, false);
            rightPrice = PriceSelector.selectPrice(rightStock, true);
        }

        // A single recalculation covers all three changed inputs.
        helper.calculate();
    }

    public void setHandNum(int num) {
        handNum = num;

        helper.calculate();
    }

    public void setLeftPrice(int price) {
        leftPrice = price;

        // Changing one leg recalculates the whole chart; the other leg's price is kept.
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

        // The base fields are kept in sync with data even though drawAxes below reads data
        // directly, because the inherited polygon and label drawing use the base fields.
        maxPrice = this.data.maxX;
        minPrice = this.data.minX;
        maxIndex = this.data.tickB;
        scale = this.data.tickA;

        // stats.second is left unchanged by this view.
        stats.first = data.ykphLabel;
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

        // 绘制盈亏区域
        drawAxes(canvas);
    }

    private void drawAxes(Canvas canvas) {
        // Nothing is filled until the first result arrives.
        if (data == null) {
            return;
        }

        Paint paint = getFillPaint();

        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolygon(canvas, paint, data.leftBoundary);

        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolygon(canvas, paint, data.rightBoundary);

        //label
        if (!TextUtils.isEmpty(data.ykphLabel)) {
            // Uses data's own range and ticks, which hold the same values as the base fields after
            // setPolicyData; e.g. minX 10, maxX 30, plotWidth 400 and ykph 18 put x at originX + 2
            // + 20 × 8 = originX + 162.
            float x = originX + 2 + ((plotWidth) / (data.maxX - data.minX)) * (data.ykph - data.minX);
            float y = paddingTop + (plotHeight / data.tickA) * (0 + data.tickB);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28.0f);

            String text = "盈亏平衡点:" + data.ykphLabel;
            float textWidth = measureText(paint, text);
            // For type 12 the label ends at the break-even point (it lies to its left); for other
            // types it starts there and extends to the right.
            if (type == 12) {
                canvas.drawText(text, x - textWidth, y - 8, paint);
            } else {
                canvas.drawText(text, x, y - 8, paint);
            }
        }
    }
}
