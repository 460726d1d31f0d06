/*
 * Shows a profit chart for two instruments whose results come from a BalancePointPresenter created
 * around this view. The instrument, hand count and price setters each store their value and call
 * calculate, and the PolicyDisplay getters return the stored inputs. setPolicyData copies a
 * result's labels, price range and scale into the inherited chart fields, reports the summary
 * labels to any listener and redraws. Label placement in drawAxes depends on which of ykph and
 * maxLevel is 0.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lz.zs.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.BalancePointPresenter;
import com.sellalia.policy.balance.PriceSelector;
import com.sellalia.policy.balance.ResettableChartData;
import com.sellalia.utils.Logger;

public class PolicyWzzzView extends PolicyView implements PolicyDisplay {

    private StockInfo leftStock = null;
    private StockInfo rightStock = null;

    private ResettableChartData policyData = null;
    /**
     * Starts at 1 before any setHandNum call.
     */
    private int handNum = 1;
    private int leftPrice;
    private int rightPrice;
    /**
     * Built with this view at field initialization, so setters can use it immediately.
     */
    private BalancePointPresenter helper = new BalancePointPresenter(this);

    public PolicyWzzzView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 分析的套利品种发生变化
     */
    public void setStock(StockInfo stock, StockInfo stock2) {
        // Every field is updated before calculate, so the presenter sees a consistent instrument
        // and price pair.
        leftStock = stock;
        rightStock = stock2;
        // PriceSelector picks each side's price, with true for the left side and false for the
        // right. This overrides earlier manual prices.
        leftPrice = PriceSelector.selectPrice(stock, true);
        rightPrice = PriceSelector.selectPrice(stock2, false);
        helper.calculate();
    }

    /**
     * 手数发生变化
     *
     * @param handNum 当前套利的手数
     */
    public void setHandNum(int handNum) {
        // Any int is accepted and passed on through getHandNum.
        this.handNum = handNum;
        helper.calculate();
    }

    /**
     * One recalculation per call, so setting both prices runs calculate twice.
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
        // A null data fails on the next field read. The stored value gates onDraw.
        this.policyData = data;
        // Earlier labels are dropped so only this result's ticks remain.
        xLabels.clear();
        xLabels.addAll(data.bottomLabels);
        yLabels.clear();
        yLabels.addAll(data.axisLabels);
        // Range and grid fields used by the x and y mappings in drawAxes.
        maxPrice = policyData.maxX;
        minPrice = policyData.minX;
        maxIndex = policyData.tickB;
        scale = policyData.tickA;
        // stats is updated first so the listener gets current labels.
        stats.first = data.ykphLabel;
        stats.second = data.label;
        stats.third = data.upperLabel;
        stats.fourth = data.lowerLabel;
        // 通知监听器
        if (listener != null) {
            listener.onResult(stats);
        }
        // Schedules a redraw with the new data.
        invalidate();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the base chart is drawn until a result has been set.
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
        // The point polygon goes last and covers the boundaries where they overlap.
        drawPolygon(canvas, paint, policyData.points);
        // 写盈亏平衡点(第一个)
        if (!TextUtils.isEmpty(policyData.ykphLabel)) {
            String label = "盈亏平衡点:" + policyData.ykphLabel;
            float posX, posY;
            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28f);
            // When maxLevel is 0, the label ends at the ykph x and is raised 8 pixels. Otherwise
            // it is right-aligned to the plot edge, one text height lower.
            if (policyData.maxLevel == 0) {
                Logger.debug("---------只有盈亏平衡点1---------");
                // For example, plotWidth 600, a range of 100 to 200 and ykph 120 give originX + 2
                // + 120, minus the label width.
                posX = originX + 2f + (plotWidth / (maxPrice - minPrice)) * (policyData.ykph - minPrice) - measureText(paint, label);
                posY = paddingTop + plotHeight / scale * (maxIndex + (0)) - 8f;
            } else {
                posX = originX + 2f + plotWidth - measureText(paint, label);
                posY = paddingTop + plotHeight / scale * (maxIndex + (0)) + textHeight(paint);
            }
            canvas.drawText(label, posX, posY, paint);
        }
        // 写盈亏平衡点(第二个)
        if (TextUtils.isEmpty(policyData.label)) {
            return;
        }
        String label = "盈亏平衡点:" + policyData.label;
        float posX, posY;
        paint.setColor(resources.getColor(R.color.ql_text_main));
        paint.setTextSize(28f);
        // When ykph is 0, the text ends at the maxLevel x. Otherwise it starts there, both on the
        // maxIndex row.
        if (policyData.ykph == 0) {
            Logger.debug("---------只有盈亏平衡点2---------");
            posX = originX + 2f + (plotWidth / (maxPrice - minPrice)) * (policyData.maxLevel - minPrice) - measureText(paint, label);
            // For example, plotHeight 400, scale 8 and maxIndex 4 give paddingTop + 200.
            posY = paddingTop + plotHeight / scale * (maxIndex + (0));
        } else {
            posX = originX + 2f + (plotWidth / (maxPrice - minPrice)) * (policyData.maxLevel - minPrice);
            posY = paddingTop + plotHeight / scale * (maxIndex + (0));
        }
        canvas.drawText(label, posX, posY, paint);
    }
}
