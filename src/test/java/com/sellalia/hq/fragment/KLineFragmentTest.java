package com.sellalia.hq.fragment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** K线 of an underlying: the quote header and the bars from the quote server, the newest closing at the price. */
@RunWith(RobolectricTestRunner.class)
public class KLineFragmentTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void barsOfTheUnderlyingAreDrawn() throws Exception {
        // An underlying quoted in 3 decimals, e.g. 3.198.
        SubMainActivity page = AppStart.contractPage("{\"market\":1,\"name\":\"510050\",\"code\":\"510050\",\"type\":5}", 3);
        final TextView price = page.findViewById(R.id.tv_nowPrice);
        final KLineFrameLayout chart = page.findViewById(R.id.klineView);
        // the newest bar closes at the quote's price (before the chart's first window the current bar is the oldest)
        AppStart.idleUntil(() -> price.getText().toString().matches("\\d+\\.\\d+") && chart.getKLineView().getCurrentKLine() != null
                && price.getText().toString().equals(NumberUtils.formatPrice(chart.getKLineView().getCurrentKLine().closePrice, 3, 3)));
        // the header's values stand apart: 涨跌 from the price, 量比 from 总量's value
        assertTrue(page.findViewById(R.id.tv_zd).getLeft() > price.getRight() && page.findViewById(R.id.tv_name2).getLeft() > page.findViewById(R.id.tv_value1).getRight());
        // Runs only after the wait above, so the axis and MA labels come from the loaded bars.
        assertPricesCarry(chart, 3);
        // RSI, picked under the indicator button, reads in percent whatever the price's decimals
        ReflectionHelpers.<TextView>getField(chart, "indicatorButton").performClick();
        ReflectionHelpers.<ListView>getField(ShadowDialog.getLatestDialog(), "listView").performItemClick(null, 3, 3);
        // matches() needs the whole text, so RSI1 must come last and be a whole number from 0 to
        // 100, with no decimals taken from the price.
        assertTrue(drawnTexts(chart).stream().anyMatch(t -> t.matches("RSI\\(.*RSI1:(\\d\\d?|100)")));
        // MACD is picked after RSI, so that check also covers switching from one indicator to
        // another.
        assertMacdInPrices(chart, 3);

        // an option's price in the falling colour when it fell from the previous settlement
        SubMainActivity option = AppStart.contractPage("{\"market\":19,\"name\":\"90001001\",\"code\":\"90001001\",\"type\":3}", 3);
        final TextView optionPrice = option.findViewById(R.id.tv_nowPrice);
        final KLineFrameLayout optionChart = option.findViewById(R.id.klineView);
        // No close-to-price match here; the option only needs a price and a current bar.
        AppStart.idleUntil(() -> optionPrice.getText().toString().matches("\\d+\\.\\d+") && optionChart.getKLineView().getCurrentKLine() != null);
        // the option's daily K-line has days before today
        assertTrue(ReflectionHelpers.<List<KLineData>>getField(optionChart.getKLineView(), "klines").size() > 1);
        // Unchanged or rising (no leading "-") must not show the falling colour, and falling must
        // show it.
        boolean fell = ((TextView) option.findViewById(R.id.tv_zd)).getText().toString().startsWith("-");
        assertEquals(fell, optionPrice.getCurrentTextColor() == option.getResources().getColor(R.color.ql_price_down));
        // The option is quoted in 4 decimals where the underlying used 3, so the same labels must
        // follow each quote's precision.
        assertPricesCarry(optionChart, 4);
        assertMacdInPrices(optionChart, 4);
        // a long press on today's bar (the right end) opens the popup, whose 持仓 is the quote's in contracts (the header's)
        View bars = optionChart.getKLineView();
        // performLongClick carries no position, so this ACTION_DOWN 10 px from the right edge, a
        // third of the way down, puts the press on today's bar.
        bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bars.getWidth() - 10, bars.getHeight() / 3f, 0));
        bars.performLongClick();
        ListView popup = (ListView) ReflectionHelpers.<ViewGroup>getField(ReflectionHelpers.getField(optionChart, "capacityView"), "popupLayout").getChildAt(0);
        // Row 8 of the popup is taken by position; the next line checks its key is 持仓.
        View row = popup.getAdapter().getView(8, null, popup);
        assertEquals("持仓", ((TextView) row.findViewById(R.id.tv_key)).getText().toString());
        long openInterest = Long.parseLong(((TextView) option.findViewById(R.id.tv_value2)).getText().toString());
        // The header shows a plain count. The popup must show that same count through
        // formatWithUnit(…, 1), not a differently scaled figure.
        assertTrue(openInterest > 0 && NumberFormatUtils.formatWithUnit(openInterest, 1).equals(((TextView) row.findViewById(R.id.tv_value)).getText().toString()));
    }

    /** MACD, picked under the indicator button, reads D, M, D-M and its axis in prices with the quote's decimals; the buttons leave every label drawn clear */
    private static void assertMacdInPrices(KLineFrameLayout chart, int decimals) throws Exception {
        ReflectionHelpers.<TextView>getField(chart, "indicatorButton").performClick();
        ReflectionHelpers.<ListView>getField(ShadowDialog.getLatestDialog(), "listView").performItemClick(null, 1, 1);
        List<String> texts = drawnTexts(chart);
        String price = "-?\\d+\\.\\d{" + decimals + "}";
        // Index 7 of the drawn texts is taken as the MACD axis label. The D value must carry the
        // decimals and not read all zeros, so "D:0.0000" and "D:-0.000" fail.
        assertTrue(texts.toString(), texts.get(7).matches(price) && texts.stream().anyMatch(t -> t.matches("MACD\\(12,26,9\\)  D:" + price) && !t.matches(".*D:-?[0.]+")));
        for (String name : new String[]{"periodButton", "indicatorButton"}) {
            View button = ReflectionHelpers.getField(chart, name);
            // Redraws with a canvas that fails on any text touching a button's bounds. y is the
            // baseline, so a label covers y − textSize to y.
            chart.getKLineView().draw(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    assertTrue(name + " covers " + text, y < button.getTop() || y - paint.getTextSize() > button.getBottom() || x + paint.measureText(text) < button.getLeft() || x > button.getRight());
                }
            });
        }
    }

    /** The price axis's top and bottom labels and an MA label read prices with the quote's decimals (3.198, not 3198). */
    private static void assertPricesCarry(KLineFrameLayout chart, int decimals) throws Exception {
        // Waits for all 7 axis labels, so that index 0 (top) and index 6 (bottom) exist.
        AppStart.idleUntil(() -> ReflectionHelpers.<List<String>>getField(chart.getKLineView(), "yLabels").size() == 7);
        List<String> texts = drawnTexts(chart);
        String price = "\\d+\\.\\d{" + decimals + "}";
        assertTrue(texts.toString(), texts.get(0).matches(price) && texts.get(6).matches(price) && texts.stream().anyMatch(t -> t.matches("MA\\d+: " + price)));
    }

    /** the texts that the K-line view draws */
    private static List<String> drawnTexts(KLineFrameLayout chart) {
        final List<String> texts = new ArrayList<>();
        // Only drawText is recorded; every other call goes to the plain Canvas.
        chart.getKLineView().draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
