/*
 * Single-leg strategy chart driven by a type code. Types 2 and 3 default the order price with the
 * true selection flag and rebuild through LossChartBuilder; types 4 and 5 default with false.
 * Every type other than 2 and 3 rebuilds through ProfitChartBuilder. Setting the stock with types
 * 2 to 5 goes through setPrice, so the chart is rebuilt once; any other type only stores stock and
 * type and triggers no rebuild. setOrderData loads the model into the shared chart fields, updates
 * the listener and redraws. Unlike the two-leg views, the left region is filled in the up colour
 * and the right region in the down colour.
 */
package com.sellalia.policy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lz.zs.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.policy.balance.LossChartBuilder;
import com.sellalia.policy.balance.PriceSelector;
import com.sellalia.policy.balance.ProfitChartBuilder;
import com.sellalia.policy.balance.ProfitChartModel;

//单腿交易流程
public class PolicyOneLegView extends PolicyView implements PriceOrderView {

    private static final String TAG = PolicyOneLegView.class.getSimpleName();
    private StockInfo stock = null;
    /**
     * Stays -1 until setStock runs, so a rebuild triggered earlier by setHandNum or setPrice goes
     * through helper.
     */
    private int type = -1;// 策略类型
    private int handNum = 1;// 委托数量
    private int price = 0;// 委托价格
    /**
     * helper serves every type except 2 and 3; drawer serves types 2 and 3 only.
     */
    private ProfitChartBuilder helper = null;
    private LossChartBuilder drawer = null;
    private ProfitChartModel data;

    public PolicyOneLegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both builders are created after super(...) so that either one can be chosen at rebuild
        // time.
        drawer = new LossChartBuilder(this);
        helper = new ProfitChartBuilder(this);
    }

    /**
     * 设置标的及策略类型
     *
     * @param stock 标的
     * @param type  策略类型
     */
    public void setStock(StockInfo stock, int type) {
        this.stock = stock;
        this.type = type;

        // 价格
        switch (type) {
            case 2:
            case 3: {
                setPrice(PriceSelector.selectPrice(stock, true));
            }
            break;
            case 4:
            case 5: {
                setPrice(PriceSelector.selectPrice(stock, false));
            }
            break;
        }
    }

    public void setHandNum(int num) {
        handNum = num;

        // Despite its name, this rebuilds the chart data; the pixel geometry is recomputed in the
        // base onDraw.
        measureAxes();
    }

    public void setPrice(int price) {
        this.price = price;

        measureAxes();
    }

    @Override
    public StockInfo getStock() {
        return stock;
    }

    @Override
    public int getType() {
        return type;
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
    public void setOrderData(ProfitChartModel data) {
        this.data = data;

        xLabels.clear();
        xLabels.addAll(data.bottomLabels);
        yLabels.clear();
        yLabels.addAll(data.axisLabels);

        maxPrice = this.data.maxX;
        minPrice = this.data.minX;
        maxIndex = this.data.tickB;
        scale = this.data.tickA;

        // The second summary slot is never written by this view.
        stats.first = data.ykphLabel;
        stats.third = data.upperLabel;
        stats.fourth = data.lowerLabel;

        if (listener != null) {
            listener.onResult(stats);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data == null) {
            return;
        }

        Paint paint = getFillPaint();

        // The up/down colours are the reverse of the two-leg views' assignment.
        paint.setColor(resources.getColor(R.color.ql_price_up));
        drawPolygon(canvas, paint, data.leftBoundary);

        paint.setColor(resources.getColor(R.color.ql_price_down));
        drawPolygon(canvas, paint, data.rightBoundary);

        //label
        if (!TextUtils.isEmpty(data.ykphLabel)) {

            // Example: minPrice 40, maxPrice 60, plotWidth 500 and ykph 45 give x = originX + 2 +
            // 25 × 5 = originX + 127.
            float x = originX + 2 + ((plotWidth) / (maxPrice - minPrice)) * (data.ykph - minPrice);
            float y = paddingTop + (plotHeight / scale) * (0 + maxIndex);

            paint.setColor(resources.getColor(R.color.ql_text_main));
            paint.setTextSize(28.0f);

            String text = "盈亏平衡点:" + data.ykphLabel;
            float textWidth = measureText(paint, text);

            // Types 2 and 4 end the label at the break-even x; types 3 and 5, and any other type,
            // start it there.
            if (type == 2 || type == 4) {
                canvas.drawText(text, x - textWidth, y - 8, paint);
            } else {
                canvas.drawText(text, x, y - 8, paint);
            }
        }
    }

    // 重新计算图表数据
    private void measureAxes() {

        // The choice depends only on type, which setStock stores before it calls setPrice, so the
        // first rebuild already uses the right builder.
        if (type == 2 || type == 3) {
            drawer.buildChart();
        } else {
            helper.buildChart();
        }
    }
}
