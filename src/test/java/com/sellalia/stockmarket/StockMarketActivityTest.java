package com.sellalia.stockmarket;

import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 股票行情: the first market's first board (沪A) is ranked by the quote server and listed; the screen
 * lets go of the quote link when it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class StockMarketActivityTest {
    private StandInServer server;
    private ActivityController<StockMarketActivity> controller;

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
    public void listsTheShanghaiRanks() throws Exception {
        StockMarketActivity screen = (controller = Robolectric.buildActivity(StockMarketActivity.class).setup()).get();
        final ListView names = screen.findViewById(R.id.content_Left);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names.getAdapter().getCount() > 0;
            }
        });
        // the Shanghai codes of the stand-in's data, none of Shenzhen
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            StockInfo row = (StockInfo) names.getAdapter().getItem(i);
            assertTrue(row.lastPrice > 0);
            shown.add(row.code);
        }
        assertEquals(new HashSet<String>(Arrays.asList("510050", "510300", "600000", "601318", "000016", "000300")), shown);

        // left, the screen lets go of the quote link: later replies and pushes no longer reach it
        // (they crashed it in its handler when 期权成交统计 was opened next)
        controller.pause().stop().destroy();
        controller = null;
        assertNull(QlMobileApp.getInstance().mHqNet.getHandler());
    }
}
