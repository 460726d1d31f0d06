package com.sellalia.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendInfo;

import cn.feng.skin.manager.loader.SkinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The intraday chart's price axis: seven rows around the base price, spread by the wider side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrendViewTest {

    private TrendView trendView;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SkinManager.getInstance().init(context);
        trendView = new TrendView(context);
        // The view needs an exact size before it can draw. The line test checks its bounds against
        // this 600-pixel height.
        trendView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        trendView.layout(0, 0, 480, 600);
    }

    /** Left price labels of the seven rows, top to bottom, followed by the right percentages. */
    private List<String> axis(int market, int base, int high, int low, int... averages) {
        StockInfo stock = new StockInfo();
        stock.market = (byte) market;
        stock.decimals = 2;
        stock.volumeUnit = 1;
        // Both bases are set to the same value, so the centre is this price whichever base the
        // market uses.
        stock.preClose = base;
        stock.preSettle = base;
        stock.high = high;
        stock.low = low;
        stock.quoteTime = 150000;
        trendView.setRealStock(stock);
        ResultContainer trend = new ResultContainer();
        for (int average : averages) {
            TrendInfo point = new TrendInfo();
            // Every point sits at the base price, so only the high, the low and the averages can
            // widen the axis.
            point.price = base;
            // Averages carry four decimals and prices carry two. For example, 102000 means
            // 10.2000, and a base of 1000 means 10.00.
            point.averagePrice = average;
            point.volume = 10;
            point.openInterest = 100;
            trend.items.add(point);
        }
        trendView.setTrendData(trend, 0);
        TextCanvas canvas = new TextCanvas();
        trendView.draw(canvas);
        List<String> left = new ArrayList<>();
        List<String> right = new ArrayList<>();
        // The view draws the 14 texts in pairs, a left price and then its right percentage, for
        // each of the seven rows. Even indexes are prices and odd indexes are percentages.
        for (int i = 0; i < 14; i += 2) {
            left.add(canvas.texts.get(i));
            right.add(canvas.texts.get(i + 1));
        }
        // Prices come first and percentages after, as the javadoc describes.
        left.addAll(right);
        return left;
    }

    @Test
    public void risingDayIsSpreadEvenlyAroundThePreviousClose() {
        // high 10.60 is 0.60 above 10.00, more than the 0.20 the low falls, so 0.20 steps each way
        assertEquals("[10.60, 10.40, 10.20, 10.00, 9.80, 9.60, 9.40, "
                        + "6.00%, 4.00%, 2.00%, 0.00%, -2.00%, -4.00%, -6.00%]",
                axis(1, 1000, 1060, 980, 102000).toString());
    }

    @Test
    public void averagePriceWidensTheFallingSide() {
        // the low 9.70 is 0.30 down but the average (4 decimals) reaches 9.40: 0.20 steps
        assertEquals("[10.60, 10.40, 10.20, 10.00, 9.80, 9.60, 9.40, "
                        + "6.00%, 4.00%, 2.00%, 0.00%, -2.00%, -4.00%, -6.00%]",
                axis(2, 1000, 1010, 970, 94000, 100000).toString());
    }

    @Test
    public void aDayThatNeverMovedStillDrawsItsLines() {
        // price, high, low and average all at the previous close: the axis has no span
        axis(1, 1000, 1000, 1000, 100000, 100000);
        // With no span, a failed scaling would place the lines out of the view or flatten them to
        // no width. Their path bounds are collected to check for that.
        final List<RectF> lines = new ArrayList<>();
        trendView.draw(new TextCanvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                // Passing true asks for exact bounds rather than control-point bounds.
                path.computeBounds(bounds, true);
                lines.add(bounds);
            }
        });
        // the average and the price line (drawn first), flat across the price area
        for (RectF line : lines.subList(0, 2)) {
            assertTrue(line.toString(), line.top > 0 && line.bottom < 600 && line.right > line.left);
        }
    }

    @Test
    public void otherMarketsCentreOnThePreviousSettlement() {
        // Here both sides move 0.30 from 20.00, so the seven rows step by 0.10 from 20.30 down to
        // 19.70.
        List<String> labels = axis(3, 2000, 2030, 1970, 200000);
        assertEquals("[20.30, 20.20, 20.10, 20.00, 19.90, 19.80, 19.70]", labels.subList(0, 7).toString());
    }
}
