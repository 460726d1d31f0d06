package com.sellalia.hq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 合约筛选: the first underlying's contracts, then only its puts once the filter screen says so; a
 * put opens its quote page by its code.
 */
@RunWith(RobolectricTestRunner.class)
public class HybjActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        // the main screen names and keeps the T-menu (txbj_menu) that the screen waits for
        AppStart.main();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void filterKeepsThePuts() throws Exception {
        HybjActivity screen = AppStart.open(HybjActivity.class);
        final ListView list = screen.findViewById(R.id.lv_hybj);
        // The list fills from a server reply, so the count is read only once rows have arrived.
        AppStart.idleUntil(() -> list.getAdapter().getCount() > 0);
        // The unfiltered count is the baseline: the filtered list must hold at least one row and
        // fewer than this.
        final int all = list.getAdapter().getCount();

        Thread.sleep(600); // a second tap within 500 ms is taken for a double tap
        screen.findViewById(R.id.iv_sx).performClick();
        // The filter screen is started for a result. Passing this same intent back to
        // receiveResult ties the answer to that request.
        Intent asked = shadowOf(screen).getNextStartedActivity();
        HybjFilterActivity filter = Robolectric.buildActivity(HybjFilterActivity.class, asked).setup().get();
        filter.findViewById(R.id.type_3).performClick();
        filter.findViewById(R.id.btn_ok).performClick();
        // The screen applies the filter only from an OK result, so btn_ok has to set it.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        // The upper bound keeps this from passing on the old, unfiltered rows before the filtered
        // reply lands.
        AppStart.idleUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getCount() < all);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name)).getText().toString();
            assertTrue(name, name.contains("沽"));
            // 持仓, 买入 and 卖出 (the default columns 5 to 7): its open interest, bid and ask
            ViewGroup cells = list.getAdapter().getView(i, null, list).findViewById(R.id.ll_group);
            for (int c = 4; c < 7; c++) {
                // An empty cell, "--" or a bare "0" fails. A value under one must keep its "0."
                // form.
                assertTrue(((TextView) cells.getChildAt(c)).getText().toString().matches("[1-9][\\d.]*万?|0\\.\\d+"));
            }
        }

        // A fresh row from the adapter carries the click listener that hands the contract on.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_main).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubMainActivity.class.getName(), page.getComponent().getClassName());
        StockOrder hyinfo = new Gson().fromJson(QlMobileApp.getInstance().spUtils.getString("hyinfo"), StockOrder.class);
        // as every list hands a contract on: the pages after it request it by name, its code
        assertTrue(hyinfo.code, hyinfo.code.matches("\\d{8}"));
        assertEquals(hyinfo.code, hyinfo.name);
        assertEquals("P", hyinfo.remark);

        // a long press (held, then let go) opens its order page (sub_index 4), and that page only
        View shown = list.getChildAt(0).findViewById(R.id.ll_main);
        long down = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling for twice the long-press timeout lets the pending long press fire before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        // The up event reuses the down time, so both belong to one gesture.
        shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(screen).getNextStartedActivity().getIntExtra("sub_index", 0));
        // A second started activity would mean the release also counted as a click.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
