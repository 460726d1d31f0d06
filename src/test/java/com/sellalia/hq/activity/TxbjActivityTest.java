package com.sellalia.hq.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * T型报价: the underlying's quote and its first month's calls and puts, each cell under its header;
 * a call opens its quote page, the underlying's entry its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TxbjActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        // the main screen names the T-menu's underlyings ([145,36]) before its lists open the chain
        AppStart.main();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void chainOfTheFirstMonthOpensAContract() throws Exception {
        // as QQBDFragment opens it: the T-menu entry of the underlying (50ETF: three strikes)
        UnderlyingItem underlying = QlMobileApp.getInstance().mTMenu.items.stream().filter(u -> u.code.equals("510050")).findFirst().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxbjActivity.class).putExtra("sub_index", underlying);
        TxbjActivity screen = AppStart.open(TxbjActivity.class, intent);
        final ListView calls = screen.findViewById(R.id.lv_left);
        final ListView strikes = screen.findViewById(R.id.lv_mid);
        final ListView puts = screen.findViewById(R.id.lv_right);
        final TextView price = screen.findViewById(R.id.tv_nowPrice);
        final LinearLayout head = screen.findViewById(R.id.ll_title_right);
        // a put's price, bid, ask and position cells show their fields under their headers; a
        // chain another screen asked for on the shared quote link may be pushed before the answer
        AppStart.idleUntil(() -> calls.getAdapter().getCount() > 0 && price.getText().toString().matches("\\d+\\.\\d+")
                && putCellsFilled(puts, head));
        assertEquals(underlying.code, ((TextView) screen.findViewById(R.id.tv_code)).getText().toString());
        // The calls, strikes and puts lists are row-aligned, so their counts must agree.
        assertEquals(calls.getAdapter().getCount(), strikes.getAdapter().getCount());
        assertEquals(calls.getAdapter().getCount(), puts.getAdapter().getCount());
        // each strike reads against its row; the marked (white) one is the nearest the underlying
        double now = Double.parseDouble(price.getText().toString()), best = 9;
        int marked = -1, nearest = -1;
        for (int i = 0; i < strikes.getAdapter().getCount(); i++) {
            View row = strikes.getAdapter().getView(i, null, strikes);
            TextView strike = row.findViewById(R.id.tv_content);
            // A strike whose text colour equals its row background would be unreadable.
            assertNotEquals(((ColorDrawable) row.getBackground()).getColor(), strike.getCurrentTextColor());
            // If several strikes were white, the last one would win and fail the nearest check.
            marked = strike.getCurrentTextColor() == Color.WHITE ? i : marked;
            double off = Math.abs(Double.parseDouble(strike.getText().toString()) - now);
            nearest = off < best ? i : nearest;
            best = Math.min(best, off);
        }
        assertEquals(nearest, marked);
        // the option columns show the fields they name: 理论价 the stand-in's Black-Scholes value (内在价值
        // plus 时间价值 of the same quote), and a put's 虚实度 its own, the opposite of its call's
        View callRow = calls.getAdapter().getView(0, null, calls), putRow = puts.getAdapter().getView(0, null, puts);
        LinearLayout callHead = screen.findViewById(R.id.ll_title_left);
        double theory = cell(putRow, head, "理论价");
        assertTrue(theory > 0);
        // The tolerance covers the rounding of three separately shown cells.
        assertEquals(cell(putRow, head, "内在价值") + cell(putRow, head, "时间价值"), theory, 0.00015);
        // A looser tolerance applies here because 虚实度% is shown with fewer decimals.
        assertEquals(-cell(callRow, callHead, "虚实度%"), cell(putRow, head, "虚实度%"), 0.015);

        calls.performItemClick(null, 0, 0);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubMainActivity.class.getName(), page.getComponent().getClassName());
        // A contract click opens page 2. A long press elsewhere opens page 4.
        assertEquals(2, page.getIntExtra("sub_index", -1));
        StockOrder hyinfo = new Gson().fromJson(QlMobileApp.getInstance().spUtils.getString("hyinfo"), StockOrder.class);
        // the pages after it request the contract by hyinfo's name: its code
        assertEquals("C", hyinfo.remark);
        assertEquals(hyinfo.code, hyinfo.name);
        assertTrue(hyinfo.name.matches("\\d{8}"));

        // the underlying's entry opens its page under its own market (510050: 1, Shanghai), where its news shows
        screen.findViewById(R.id.rl_entry).performClick();
        assertEquals(1, new Gson().fromJson(QlMobileApp.getInstance().spUtils.getString("hyinfo"), StockOrder.class).market);
    }

    /**
     * Finds a column by its header text. The header's child index matches the cell's index in the
     * row. A header absent from the layout fails with its name.
     */
    private static double cell(View row, LinearLayout head, String column) {
        LinearLayout cells = row.findViewById(R.id.ll_group);
        for (int i = 0; i < head.getChildCount(); i++) {
            if (((TextView) head.getChildAt(i)).getText().toString().equals(column)) {
                return Double.parseDouble(((TextView) cells.getChildAt(i)).getText().toString());
            }
        }
        throw new AssertionError(column);
    }

    /**
     * Checks only the first put row. A price, bid, ask or position cell that is not a number, or
     * is all zeros such as "0.000", counts as not yet filled.
     */
    private static boolean putCellsFilled(ListView puts, LinearLayout head) {
        LinearLayout cells = puts.getAdapter().getView(0, null, puts).findViewById(R.id.ll_group);
        for (int i = 0; i < head.getChildCount(); i++) {
            String column = ((TextView) head.getChildAt(i)).getText().toString();
            String cell = ((TextView) cells.getChildAt(i)).getText().toString();
            if (column.matches("最新|买入|卖出|持仓") && (!cell.matches("[\\d.]+万?") || cell.matches("[0.]+"))) {
                return false;
            }
        }
        return true;
    }
}
