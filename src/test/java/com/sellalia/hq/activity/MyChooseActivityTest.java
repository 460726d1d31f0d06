package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 自选 (the main screen's tab): the favourites uploaded, their quotes listed and kept; a row opens its contract page. */
@RunWith(RobolectricTestRunner.class)
public class MyChooseActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    /**
     * Builds a favourite with the code kept in name and the market as a byte.
     */
    private static StockOrder favourite(int market, String code) {
        // as the contract page's favourite toggle adds one
        StockOrder item = new StockOrder();
        item.market = (byte) market;
        item.name = code;
        return item;
    }

    @Test
    public void favouritesAreQuotedAndOpenTheirPage() throws Exception {
        // The favourites are set between launch and opening the main screen, so the screen uploads
        // exactly these two.
        Intent start = AppStart.launch();
        final QlMobileApp app = QlMobileApp.getInstance();
        app.mZxStockInfos.clear();
        app.mZxStockInfos.add(favourite(1, "510050"));
        app.mZxStockInfos.add(favourite(18, "10005002"));
        QLMainActivityNew screen = AppStart.open(QLMainActivityNew.class, start);
        ((RadioGroup) screen.findViewById(R.id.rl_btm)).getChildAt(1).performClick();
        // lv_zx exists only once the tab's content has been shown.
        AppStart.idleUntil(() -> screen.findViewById(R.id.lv_zx) != null);
        final ListView list = screen.findViewById(R.id.lv_zx);
        // Two rows means both favourites, the fund and the option, came back quoted.
        AppStart.idleUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("10005002", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // the price column holds the contract's last price, the volume column (总量) its volume in lots
        ViewGroup cells = row.findViewById(R.id.ll_group);
        assertTrue(((TextView) cells.getChildAt(0)).getText().toString().matches("\\d+\\.\\d+"));
        // Column 3 shows a plain or 万-scaled number. An empty cell or "--" fails.
        assertTrue(((TextView) cells.getChildAt(3)).getText().toString().matches("[\\d.]+万?"));
        // 持仓, 买入 and 卖出: its open interest, bid and ask
        for (int i = 4; i < 7; i++) {
            // A bare "0" or an empty cell fails, so each of these fields must arrive filled.
            assertTrue(((TextView) cells.getChildAt(i)).getText().toString().matches("[1-9][\\d.]*万?|0\\.\\d+"));
        }
        // the list is kept as it is uploaded next time: by code
        assertEquals("01510050,1810005002,", app.getZxCodeList());

        row.findViewById(R.id.ll_main).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("10005002", new Gson().fromJson(app.spUtils.getString("hyinfo"), StockOrder.class).name);

        // a long press (held, then let go) opens its order page (sub_index 4), and that page only
        View shown = list.getChildAt(1).findViewById(R.id.ll_main);
        long down = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Waiting twice the long-press timeout lets the long press fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(screen).getNextStartedActivity().getIntExtra("sub_index", 0));
        // One started activity only: the release must not also count as a click.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
