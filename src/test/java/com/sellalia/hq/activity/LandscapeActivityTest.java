package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TickData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The full-screen chart of a contract: its quote header and the tick list, from the quote server. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeActivityTest {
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
    public void trendShowsTheQuoteAndTheTicks() throws Exception {
        Bundle bundle = new Bundle();
        // The screen reads market and code only from the Bundle under the "bundle" extra.
        bundle.putByte("market", (byte) 1);
        bundle.putString("zqdm", "510050");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeActivity.class).putExtra("bundle", bundle);
        final LandscapeActivity chart = AppStart.open(LandscapeActivity.class, intent);

        final ListView ticks = chart.findViewById(R.id.lv_detail);
        // The adapter is null until the first reply arrives, so it is checked before the count.
        AppStart.idleUntil(() -> ticks.getAdapter() != null && ticks.getAdapter().getCount() > 0);
        assertEquals("510050", ((TextView) chart.findViewById(R.id.tv_zqdm)).getText().toString());
        assertTrue(((TextView) chart.findViewById(R.id.tv_nowPrice)).getText().toString().matches("\\d+\\.\\d+"));
        // the header's values stand apart: 涨跌 from the price, 最低 from 最高's value
        assertTrue(chart.findViewById(R.id.tv_zd).getLeft() > chart.findViewById(R.id.tv_nowPrice).getRight() && chart.findViewById(R.id.tv_name2).getLeft() > chart.findViewById(R.id.tv_value1).getRight());
        // the deltas of the reply are summed into prices
        TickData last = (TickData) ticks.getAdapter().getItem(ticks.getAdapter().getCount() - 1);
        // An index still at zero would mean the tick deltas were never accumulated.
        assertTrue(last.index > 0);
        // one list of the right panel at a time, and each value of the header named
        assertTrue(ticks.getVisibility() != chart.findViewById(R.id.lv_bs).getVisibility());
        assertEquals("流通市值", ((TextView) chart.findViewById(R.id.tv_name8)).getText().toString());
        // 总市值 from the quote's market value (field 80)
        assertTrue(((TextView) chart.findViewById(R.id.tv_value7)).getText().toString().matches("[1-9][\\d.]*[万亿]"));

        // an option's 持仓 in contracts, over the lot as the 盘口 shows it: the 510050 screen is left first, and
        // the header read once it shows the option (a 510050 push of the same requestId 102 may come first)
        AppStart.close();
        // The same bundle is reused, and both keys are overwritten. Nothing of 510050 is carried
        // into the second screen.
        bundle.putByte("market", (byte) 18);
        bundle.putString("zqdm", "10005001");
        final LandscapeActivity option = AppStart.open(LandscapeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandscapeActivity.class).putExtra("bundle", bundle));
        // The wait is on the shown code, not on rows, because an earlier 510050 reply could
        // satisfy a row check.
        AppStart.idleUntil(() -> "10005001".equals(((TextView) option.findViewById(R.id.tv_zqdm)).getText().toString()));
        assertEquals("持仓", ((TextView) option.findViewById(R.id.tv_name2)).getText().toString());
        // The expected values come from the quote the screen itself holds, not from fixed numbers.
        StockInfo quote = ReflectionHelpers.getField(option, "stockQuote");
        // The header divides the raw open interest by volumeUnit, so it shows contracts rather
        // than shares.
        assertEquals(String.valueOf(quote.openInterest / quote.volumeUnit), ((TextView) option.findViewById(R.id.tv_value2)).getText().toString());
        // and 仓差, 持仓's change since yesterday, in contracts as 持仓
        assertEquals(String.valueOf((quote.openInterest - quote.preOpenInterest) / quote.volumeUnit), ((TextView) option.findViewById(R.id.tv_value4)).getText().toString());
    }
}
