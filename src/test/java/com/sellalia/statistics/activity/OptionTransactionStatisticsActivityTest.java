package com.sellalia.statistics.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.statistics.model.StatisticsRecord;
import com.sellalia.statistics.model.StatisticsRow;
import com.sellalia.statistics.view.BaseStatisticsView;
import com.sellalia.statistics.view.CalendarPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Option transaction statistics of the first underlying's first month: totals in contracts (volume
 * and positions over each contract's lot size) and the rows of trade_server.ini [opt_期权成交统计].
 */
@RunWith(RobolectricTestRunner.class)
public class OptionTransactionStatisticsActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // The launched server is kept so stop can close it.
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void monthIsSummedInContractsAndRows() throws Exception {
        final OptionTransactionStatisticsActivity stats =
                Robolectric.buildActivity(OptionTransactionStatisticsActivity.class).setup().get();
        final TextView volume = stats.findViewById(R.id.tv_volume);
        // The header shows its label only once the month's figures have arrived.
        AppStart.idleUntil(() -> volume.getText().toString().startsWith("成交量"));
        // A positive whole number with no leading zero, in contracts.
        assertTrue(volume.getText().toString().matches("成交量 [1-9]\\d*张"));
        assertTrue(((TextView) stats.findViewById(R.id.tv_chiCang)).getText().toString().matches("总持仓 [1-9]\\d*张"));

        ListView list = stats.findViewById(R.id.listview);
        // Row indices used below: 1 成交量, 3 资金净流入, 4 持仓量, 5 持仓变化, 6 平均涨跌幅.
        assertEquals(7, list.getAdapter().getCount());
        StatisticsRow volumes = (StatisticsRow) list.getAdapter().getItem(1);
        assertEquals("成交量", volumes.getType());
        assertFalse(volumes.getCall().isEmpty());
        // the header's volume is the rows' (calls' and puts') together
        assertEquals("成交量 " + (Long.parseLong(volumes.getCall()) + Long.parseLong(volumes.getPut())) + "张", volume.getText().toString());
        // 持仓变化 is the change of 持仓量 since yesterday (张), not 持仓量 itself
        long held = Long.parseLong(((StatisticsRow) list.getAdapter().getItem(4)).getCall());
        long change = Long.parseLong(((StatisticsRow) list.getAdapter().getItem(5)).getCall());
        // The change has to be above 1 and below the holding, so a figure equal to 持仓量 fails.
        assertTrue(held + " " + change, change > 1 && change < held);
        // 平均涨跌幅: the mean of the calls' and of the puts' changePercent (0.01%)
        double[] sum = new double[2];
        int[] count = new int[2];
        double yuan = 0;
        for (StockInfo q : ReflectionHelpers.<List<StockInfo>>getField(stats.findViewById(R.id.statisticsLinearLayout), "quotes")) {
            // optionType 0 counts as a call and any other value as a put.
            sum[q.optionType == 0 ? 0 : 1] += q.changePercent;
            count[q.optionType == 0 ? 0 : 1]++;
            // lastPrice is in 0.0001 yuan, so 1234 is 0.1234 yuan.
            yuan += q.volume * (q.lastPrice / 1e4);
        }
        // 成交金额 in yuan: about the volumes (in shares) × their prices
        assertEquals(1, Long.parseLong(((TextView) stats.findViewById(R.id.tv_amount)).getText().toString().replaceAll("\\D", "")) / yuan, 0.5);
        StatisticsRow rates = (StatisticsRow) list.getAdapter().getItem(6);
        assertNotEquals("0.00%", rates.getCall());
        // changePercent is in 0.01%: a mean of 125 formats as "1.25%". With no calls, 0/0 gives
        // NaN and the comparison fails.
        assertEquals(String.format("%.2f%%", sum[0] / count[0] / 100), rates.getCall());
        assertEquals(String.format("%.2f%%", sum[1] / count[1] / 100), rates.getPut());

        // the strike chart under the tabs has room, and the 成交额 tab switches it from volumes to amounts
        BaseStatisticsView chart = (BaseStatisticsView) ((ViewGroup) stats.findViewById(R.id.statisticsLinearLayout)).getChildAt(0);
        assertTrue(chart.getHeight() > 0);
        // Recorded before the switch so the change of series can be seen.
        double highestVolume = chart.maxValue;
        ((ViewGroup) ((ViewGroup) stats.findViewById(R.id.horizontalScrollView)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, chart.type);
        // Delta 0 demands any difference at all.
        assertNotEquals(highestVolume, chart.maxValue, 0);
        // 最痛点位 at the month's one strike (3.9 yuan, over the contract unit), where no contract is in the money: 0 yuan
        ((ViewGroup) ((ViewGroup) stats.findViewById(R.id.horizontalScrollView)).getChildAt(0)).getChildAt(6).performClick();
        assertEquals(0, chart.maxValue, 0);
    }

    @Test
    public void aPickedDayShowsTheMeanChangeAndTheNetBuy() throws Exception {
        final OptionTransactionStatisticsActivity stats =
                Robolectric.buildActivity(OptionTransactionStatisticsActivity.class).setup().get();
        final View chart = stats.findViewById(R.id.statisticsLinearLayout);
        AppStart.idleUntil(() -> ReflectionHelpers.getField(chart, "quotes") != null);
        ListView list = stats.findViewById(R.id.listview);
        // Captured before any day is picked, to compare against the picked day's scale.
        String[] live = {((StatisticsRow) list.getAdapter().getItem(6)).getCall(), ((StatisticsRow) list.getAdapter().getItem(6)).getPut()};

        // today, tapped in the calendar as the user does
        LocalDate today = LocalDate.now();
        String figures = pick(stats, today);
        // 平均涨跌幅 on the live page's scale (the mean change, not the implied volatility)
        StatisticsRow rates = (StatisticsRow) list.getAdapter().getItem(6);
        // 0.011 allows a difference of one in the last shown digit.
        assertEquals(Double.parseDouble(live[0].replace("%", "")), Double.parseDouble(rates.getCall().replace("%", "")), 0.011);
        assertEquals(Double.parseDouble(live[1].replace("%", "")), Double.parseDouble(rates.getPut().replace("%", "")), 0.011);
        // two trading days before it: each its own figures
        LocalDate day = today;
        for (int i = 0; i < 2; i++) {
            // getDayOfWeek values run 1 to 7 from Monday, so values above 5 (Saturday and Sunday)
            // are skipped.
            do {
                day = day.minusDays(1);
            } while (day.getDayOfWeek().getValue() > 5);
            String before = figures;
            figures = pick(stats, day);
            assertNotEquals(before, figures);
        }
        // a Sunday has no records: no strikes come
        ReflectionHelpers.setField(chart, "items", null);
        // Subtracting the weekday value lands on a Sunday: Wednesday (3) − 3 gives the Sunday
        // before. On a Sunday (7), it gives the Sunday a week earlier.
        dayView(stats, today.minusDays(today.getDayOfWeek().getValue())).performClick();
        // Nothing is expected to arrive, so the test settles instead of waiting on a condition.
        AppStart.settle();
        assertNull(ReflectionHelpers.getField(chart, "items"));
    }

    /**
     * picks the day in the calendar and checks its 资金净流入: bought less sold, a split of the volume (as
     * the strikes' records add up), not its parity; returns the day's figures
     */
    private static String pick(OptionTransactionStatisticsActivity stats, LocalDate date) throws Exception {
        final View chart = stats.findViewById(R.id.statisticsLinearLayout);
        // Cleared so the wait below ends only on the new day's records.
        ReflectionHelpers.setField(chart, "items", null);
        dayView(stats, date).performClick();
        AppStart.idleUntil(() -> ReflectionHelpers.getField(chart, "items") != null);
        ListView list = stats.findViewById(R.id.listview);
        long volume = Long.parseLong(((StatisticsRow) list.getAdapter().getItem(1)).getCall());
        long net = Long.parseLong(((StatisticsRow) list.getAdapter().getItem(3)).getCall());
        long strikes = 0;
        for (StatisticsRecord r : ReflectionHelpers.<List<StatisticsRecord>>getField(chart, "items")) {
            strikes += (long) r.callNetBuy;
        }
        assertEquals(strikes, net);
        // Bought + sold = volume and bought − sold = net, so volume − net = 2 × sold is even. For
        // example, volume 10 and net 4 give 7 bought and 3 sold.
        assertTrue(volume + " " + net, Math.abs(net) > 2 && Math.abs(net) < volume && (volume - net) % 2 == 0);
        return ((TextView) stats.findViewById(R.id.tv_volume)).getText() + " " + ((TextView) stats.findViewById(R.id.tv_amount)).getText()
                + " " + ((StatisticsRow) list.getAdapter().getItem(6)).getCall() + " " + ((StatisticsRow) list.getAdapter().getItem(6)).getPut();
    }

    /** the calendar's day, opened from the page's calendar button */
    private static View dayView(OptionTransactionStatisticsActivity stats, LocalDate date) throws Exception {
        stats.findViewById(R.id.iv_click_calendar).performClick();
        final View calendar = ((CalendarPopup) ReflectionHelpers.getField(stats, "calendarPopup")).getContentView();
        // Months are passed to CalendarDay from 0, so LocalDate's month is lowered by one: March
        // (3) becomes 2.
        final CalendarDay day = CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The calendar builds its day views after opening, so the search repeats.
        AppStart.idleUntil(() -> find(calendar, day) != null);
        return find(calendar, day);
    }

    /** the enabled, shown day of the calendar's months */
    private static View find(View view, CalendarDay day) {
        // Matched by simple name; disabled or hidden DayViews are passed over, so the view
        // returned is one a click acts on.
        if (view.getClass().getSimpleName().equals("DayView") && view.isEnabled() && view.getVisibility() == View.VISIBLE
                && day.equals(ReflectionHelpers.callInstanceMethod(view, "getDate"))) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once on leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
