package com.sellalia.hq.fragment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.DishRow;
import com.sellalia.common.bean.PriceEntry;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** 分时 and 盘口 of a contract: its price, its order book, then the quote panel's tab. */
@RunWith(RobolectricTestRunner.class)
public class TrendFragmentTest {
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
    public void trendShowsThePriceAndTheOrderBookThenTheQuotePanel() throws Exception {
        // as the T-quote chain hands a call on (the pages request it by name, its code)
        SubMainActivity page = AppStart.contractPage("{\"market\":18,\"name\":\"10005002\",\"code\":\"10005002\",\"remark\":\"C\",\"type\":4}", 2);
        final TextView price = page.findViewById(R.id.tv_nowPrice);
        final ListView book = page.findViewById(R.id.lv_bs);
        // At least ten levels must be listed before any check.
        AppStart.idleUntil(() -> price.getText().toString().matches("\\d+\\.\\d+") && book.getAdapter() != null && book.getAdapter().getCount() >= 10);
        // the header's values stand apart: 涨跌 from the price, 持仓 from 金额's value
        assertTrue(page.findViewById(R.id.tv_zd).getLeft() > price.getRight() && page.findViewById(R.id.tv_name2).getLeft() > page.findViewById(R.id.tv_value1).getRight());
        // each level's label stands in its label cell, its volume in the volume cell
        assertEquals("卖5", ((PriceEntry) book.getAdapter().getItem(0)).name);
        // The trend page's header is checked on the whole content view.
        assertPositionChangeInContracts(page.findViewById(android.R.id.content));

        ((RadioGroup) page.findViewById(R.id.rg_btm)).getChildAt(1).performClick();
        final DishFragment dish = (DishFragment) SubMainActivity.currentFragment;
        AppStart.idleUntil(() -> dish.getView() != null
                && ((TextView) dish.getView().findViewById(R.id.tv_nowPrice)).getText().toString().matches("\\d+\\.\\d+"));
        View head = dish.getView();
        assertPositionChangeInContracts(head);
        assertTrue(head.findViewById(R.id.tv_zd).getLeft() > head.findViewById(R.id.tv_nowPrice).getRight() && head.findViewById(R.id.tv_name2).getLeft() > head.findViewById(R.id.tv_value1).getRight());
        // an option's reference price is its previous settlement
        assertNotEquals(0, Double.parseDouble(((TextView) dish.getView().findViewById(R.id.tv_value3)).getText().toString()), 0);
        ListView levels = dish.getView().findViewById(R.id.listview);
        assertTrue(levels.getAdapter().getCount() > 0);
        // 剩余 counts the days to expiry
        DishRow remain = (DishRow) levels.getAdapter().getItem(levels.getAdapter().getCount() - 2);
        assertTrue(remain.leftLabel + remain.leftData.text, remain.leftData.text.matches("\\d+天"));
        // 单位(股) is the contract's unit, and 金额 (yuan) about 总量 (张) × price × that unit
        assertEquals("10000股", remain.rightData.text);
        View panel = dish.getView();
        // The ratio must fall between 0.5 and 1.5. E.g. 120张 at 0.2500 × 10000 = 300000, so a
        // shown 30万 gives 1.
        assertEquals(1, figure(panel, R.id.tv_value1) / (figure(panel, R.id.tv_value5) * figure(panel, R.id.tv_nowPrice) * 10000), 0.5);

        // the K线 page's 仓差 too
        ((RadioGroup) page.findViewById(R.id.rg_btm)).getChildAt(3).performClick();
        // Waits until the K线 page has drawn its 仓差 label, so tv_value4 belongs to that page.
        AppStart.idleUntil(() -> SubMainActivity.currentFragment.getView() != null
                && "仓差".equals(((TextView) SubMainActivity.currentFragment.getView().findViewById(R.id.tv_name4)).getText().toString()));
        assertPositionChangeInContracts(SubMainActivity.currentFragment.getView());
    }

    /** 仓差 is 持仓's change since yesterday in 张, as 持仓 beside it, not 持仓 itself */
    private static void assertPositionChangeInContracts(View panel) {
        long change = Long.parseLong(((TextView) panel.findViewById(R.id.tv_value4)).getText().toString());
        // Must be strictly between 0 and 持仓. A value equal to 持仓 would mean 持仓 itself is shown.
        assertTrue(change + "", change > 0 && change < Long.parseLong(((TextView) panel.findViewById(R.id.tv_value2)).getText().toString()));
    }

    /** a figure as the panel shows it, 万 and 亿 read out */
    private static double figure(View panel, int id) {
        String s = ((TextView) panel.findViewById(id)).getText().toString();
        // "1.5万" gives 15000 and "2亿" gives 200000000. Only a trailing unit scales the number; no
        // unit means 1.
        return Double.parseDouble(s.replaceAll("[万亿]", "")) * (s.endsWith("亿") ? 1e8 : s.endsWith("万") ? 1e4 : 1);
    }

    @Test
    public void anUnderlyingsTrendAxisSpansItsDay() throws Exception {
        // 510300's average price comes in 4 decimals as an option's does: the axis is the day's range, not ±90%
        SubMainActivity page = AppStart.contractPage("{\"market\":1,\"name\":\"510300\",\"code\":\"510300\",\"type\":5}", 2);
        final View chart = ((ViewGroup) page.findViewById(R.id.trendView)).getChildAt(0);
        final List<String> texts = new ArrayList<>();
        final Canvas canvas = new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
            // Lines and paths are dropped so that only text is collected.
            @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) { }
            @Override public void drawPath(Path path, Paint paint) { }
        };
        // Clears and redraws on each pass until the percent axis is drawn, recognised by its
        // "0.00%" label.
        AppStart.idleUntil(() -> { texts.clear(); chart.draw(canvas); return texts.contains("0.00%"); });
        for (String text : texts) {
            if (text.endsWith("%")) {
                // A ±90% axis would have labels far past 20 and fail here.
                assertTrue(text, Math.abs(Float.parseFloat(text.replace("%", ""))) < 20);
            }
        }
    }
}
