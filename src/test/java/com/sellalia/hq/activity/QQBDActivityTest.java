package com.sellalia.hq.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockInfo2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 行情报价: the indexes of qlmobile.cfg [exp] in the header, the underlyings of the T-menu once each
 * in the list, with their change from the previous close; a row opens its T-quote chain.
 */
@RunWith(RobolectricTestRunner.class)
public class QQBDActivityTest {
    private StandInServer server;
    /** the screen under test, closed after it (its timers and pushes end with it) */
    private ActivityController<QQBDActivity> controller;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        AppStart.launch();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppStart.stop(server);
    }

    @Test
    public void underlyingRowOpensItsChain() throws Exception {
        QQBDActivity screen = (controller = Robolectric.buildActivity(QQBDActivity.class).setup()).get();
        final ListView list = screen.findViewById(R.id.lv_qqbd);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        LinearLayout header = screen.findViewById(R.id.ll_hsv);
        assertEquals(3, header.getChildCount());
        assertEquals("上证50", ((TextView) header.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        Set<String> codes = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((StockInfo) list.getAdapter().getItem(i)).code);
        }
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, codes.size());
        StockInfo first = (StockInfo) list.getAdapter().getItem(0);
        assertTrue(first.lastPrice > 0);
        assertTrue(first.change != 0);
        assertEquals(first.lastPrice - first.preClose, first.change);

        list.performItemClick(null, 0, 0);
        Intent chain = shadowOf(screen).getNextStartedActivity();
        assertEquals(TxbjActivity.class.getName(), chain.getComponent().getClassName());
        assertEquals(first.code, ((StockInfo2) chain.getSerializableExtra("sub_index")).code);
    }
}
