/*
 * Shows a profit chart for a pair of instruments and passes its inputs to a
 * BearPutSpreadCalculator built around this view. The setters for instruments, hand count and
 * prices each store their value and then call calculate, and the getters expose that state through
 * PolicyDisplay. setPolicyData takes a computed result, copies its labels, price range and scale
 * into the inherited chart fields, informs any listener and asks for a redraw. onDraw then fills
 * three polygons and writes up to two balance-point labels.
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
import com.sellalia.policy.balance.BearPutSpreadCalculator;
import com.sellalia.policy.balance.ResettableChartData;

public class PolicyWdView extends PolicyView implements PolicyDisplay {

    private static final String TAG = "PolicyWdView";

    private StockInfo leftStock = null;
    private StockInfo rightStock = null;

    private ResettableChartData policyData = null;
    /**
     * Starts at 1, so a calculation run before setHandNum still gets a nonzero count.
     */
    private int handNum = 1;
    private int leftPrice;
    private int rightPrice;
    /**
     * Created during field initialization with this view, so it exists before any setter can call
     * calculate.
     */
    private BearPutSpreadCalculator helper = new BearPutSpreadCalculator(this);

    public PolicyWdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 分析的套利品种发生变化
     */
    public void setStock(StockInfo stock, StockInfo stock2) {
        // Replacing the instruments also resets both prices from PriceSelector, with true for the
        // left side and false for the right. Any earlier setLeftPrice or setRightPrice value is
        // discarded.
        leftStock = stock;
        rightStock = stock2;
        leftPrice = PriceSelector.selectPrice(stock, true);
        rightPrice = PriceSelector.selectPrice(stock2, false);
        // Runs only after all four fields change, so the calculation never pairs a new instrument
        // with an old price.
        helper.calculate();
    }

    /**
     * 手数发生变化
     *
     * @param handNum 当前套利的手数
     */
    public void setHandNum(int handNum) {
        // There is no range check here, so a zero or negative count goes straight to the
        // calculator.
        this.handNum = handNum;
        helper.calculate();
    }

    /**
     * Each price setter overwrites one side and recalculates at once, so changing both prices in a
     * row runs two calculations.
     */
    public void setLeftPrice(int leftPrice) {
        this.leftPrice = leftPrice;
        helper.calculate();
    }

    public void setRightPrice(int rightPrice) {
        this.rightPrice = rightPrice;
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
    public void setPolicyData(ResettableChartData data) {
        // data must not be null, because its fields are read without a check. It is kept for
        // onDraw.
        this.policyData = data;
        // Cleared before adding, so ticks from an earlier result do not remain.
        xLabels.clear();
        xLabels.addAll(data.bottomLabels);
        yLabels.clear();
        yLabels.addAll(data.axisLabels);
        // These range and scale fields drive the price-to-pixel mapping used in drawAxes.
        maxPrice = policyData.maxX;
        minPrice = policyData.minX;
        maxIndex = policyData.tickB;
        scale = policyData.tickA;
        // stats is filled before the listener runs, so the callback sees the new labels.
        stats.first = data.ykphLabel;
        stats.second = data.label;
        stats.third = data.upperLabel;
        stats.fourth = data.lowerLabel;
        // 通知监听器
        if (listener != null) {
            listener.onResult(stats);
        }
        // Schedules onDraw to paint the new result.
        invalidate();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the first setPolicyData call, only the base chart is drawn.
        if (policyData == null) {
            return;
        }

        drawAxes(canvas);
    }


    private void drawAxes(Canvas canvas) {
        Paint paint = getFillPaint();
        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolygon(canvas, paint, policyData.leftBoundary);
        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolygon(canvas, paint, policyData.rightBoundary);
        paint.setColor(resources.getColor(R.color.ql_price_down));
        // The points polygon is drawn last, so it paints over both boundary areas where they
        // overlap.
        drawPolygon(canvas, paint, policyData.points);
        if (!TextUtils.isEmpty(policyData.ykphLabel)) {
            String label = "盈亏平衡点:" + policyData.ykphLabel;
            float posX, posY;
            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28f);
            // With no points, the label starts at the balance price. Otherwise it ends there,
            // shifted left by its own width and placed one text height lower.
            if (policyData.points.size() == 0) {
                // Maps a price to an x pixel. For example, with plotWidth 600, a range of 100 to
                // 200 and a balance price of 150, this gives originX + 2 + 300. If maxPrice
                // equals minPrice, the divisor is zero.
                posX = originX + 2f + (plotWidth / (maxPrice - minPrice)) * (policyData.ykph - minPrice);
                // Y is the grid row at index maxIndex, with plotHeight/scale pixels per row. For
                // example, plotHeight 400, scale 8 and maxIndex 4 give paddingTop + 200.
                posY = paddingTop + plotHeight / scale * (maxIndex + (0));
            } else {
                posX = originX + 2f + (plotWidth / (maxPrice - minPrice)) * (policyData.ykph - minPrice) - measureText(paint, label);
                posY = paddingTop + plotHeight / scale * (maxIndex + (0)) + textHeight(paint);
            }
            // Raised 8 pixels so the text sits above the grid row.
            canvas.drawText(label, posX, posY - 8, paint);
        }

        // The second label is optional, and an empty value ends drawing here.
        if (TextUtils.isEmpty(policyData.label)) {
            return;
        }
        String label = "盈亏平衡点:" + policyData.label;
        float posX, posY;
        paint.setColor(resources.getColor(R.color.ql_text_main));
        paint.setTextSize(28f);
        // The second label is pinned to the left plot edge and raised 10 pixels above the same
        // row.
        posX = originX + 2f;
        posY = paddingTop + plotHeight / scale * (maxIndex + (0));
        canvas.drawText(label, posX, posY - 10, paint);
    }

}
