/*
 * Profit/loss chart for one stock held at a cost price. The view keeps the stock, the cost price
 * string, the order quantity and the order price. Every setter rebuilds the chart through
 * CostBreakevenChartBuilder, which is built around this view and can read the inputs back through
 * the CostOrderView getters. setOrderData takes a computed ProfitChartModel, copies its labels and
 * scaling into the PolicyView base fields, fills the summary labels, notifies the listener and
 * asks for a redraw. onDraw then fills the two boundary regions and writes the break-even text.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lz.zs.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.CostBreakevenChartBuilder;
import com.sellalia.policy.balance.PriceSelector;
import com.sellalia.policy.balance.ProfitChartModel;

public class PolicyBdmcView extends PolicyView implements CostOrderView {

    private StockInfo stock = null;
    private int handNum = 1;// 委托数量
    private int price = 0;// 委托价格
    private String cbj = null;
    /**
     * Created during field initialisation with this view, so it exists before any setter can call
     * buildChart.
     */
    private CostBreakevenChartBuilder helper = new CostBreakevenChartBuilder(this);
    private ProfitChartModel policyData;

    public PolicyBdmcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStock(StockInfo stock) {
        // 标的
        this.stock = stock;
        // 价格
        price = PriceSelector.selectPrice(stock, false);
        // Each input change triggers a full rebuild, so setting stock, cost, quantity and price
        // one after another builds the chart four times; cbj may still be null here if setCbj was
        // never called.
        helper.buildChart();
    }

    // 成本价
    public void setCbj(String s) {
        cbj = s;
        helper.buildChart();
    }

    public void setHandNum(int num) {
        handNum = num;
        helper.buildChart();
    }

    public void setPrice(int price) {
        this.price = price;
        helper.buildChart();
    }

    @Override
    public StockInfo getStock() {
        return stock;
    }

    @Override
    public void setOrderData(ProfitChartModel data) {
        policyData = data;

        xLabels.clear();
        xLabels.addAll(data.bottomLabels);
        yLabels.clear();
        yLabels.addAll(data.axisLabels);

        // maxX/minX become the price range mapped across the plot width; tickB and tickA become
        // the top y index and the number of y units that drawPolygon and the label position use.
        maxPrice = policyData.maxX;
        minPrice = policyData.minX;
        maxIndex = policyData.tickB;
        scale = policyData.tickA;

        // stats.second is not touched here, so it keeps whatever value it already held.
        stats.first = data.ykphLabel;
        stats.third = data.upperLabel;
        stats.fourth = data.lowerLabel;

        if (listener != null) {
            listener.onResult(stats);
        }

        invalidate();
    }

    @Override
    public String getCbj() {
        return cbj;
    }

    @Override
    public int getHandNum() {
        return handNum;
    }

    @Override
    public int getPrice() {
        return price;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until a model has arrived, only the base frame and any existing labels are drawn.
        if (policyData == null) {
            return;
        }

        Paint paint = getFillPaint();

        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolygon(canvas, paint, policyData.leftBoundary);

        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolygon(canvas, paint, policyData.rightBoundary);

        //label
        if (!TextUtils.isEmpty(policyData.ykphLabel)) {
            // Same linear price mapping as drawPolygon; e.g. minPrice 100, maxPrice 200, plotWidth
            // 800 and ykph 150 give originX + 2 + 8 × 50 = originX + 402.
            float x = originX + 2 + ((plotWidth) / (maxPrice - minPrice)) * (policyData.ykph - minPrice);
            // Index 0 maps to this row because drawPolygon places index i at maxIndex − i units
            // below the top, so this is the zero-profit line.
            float y = paddingTop + (plotHeight / scale) * (0 + maxIndex);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28.0f);

            String text = "盈亏平衡点:" + policyData.ykphLabel;
            float textWidth = measureText(paint, text);

            // The text is right-aligned so that it ends at the break-even price, and its baseline
            // sits 8 px above the zero line.
            canvas.drawText(text, x - textWidth, y - 8, paint);
        }
    }
}
