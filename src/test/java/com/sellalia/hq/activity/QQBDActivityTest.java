package com.sellalia.hq.activity;

import android.content.Intent;
import android.widget.ListView;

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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 行情报价: the underlyings of the T-menu with their quotes; a row opens its T-quote chain. */
@RunWith(RobolectricTestRunner.class)
public class QQBDActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        AppStart.launch();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void underlyingRowOpensItsChain() throws Exception {
        QQBDActivity screen = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        final ListView list = screen.findViewById(R.id.lv_qqbd);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        StockInfo first = (StockInfo) list.getAdapter().getItem(0);
        assertTrue(first.lastPrice > 0);

        list.performItemClick(null, 0, 0);
        Intent chain = shadowOf(screen).getNextStartedActivity();
        assertEquals(TxbjActivity.class.getName(), chain.getComponent().getClassName());
        assertEquals(first.code, ((StockInfo2) chain.getSerializableExtra("sub_index")).code);
    }
}
