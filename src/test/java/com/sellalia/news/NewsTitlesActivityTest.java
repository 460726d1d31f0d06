package com.sellalia.news;

import android.widget.ListView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The news of the chosen contract, from the news server whose address the attestation reply gave. */
@RunWith(RobolectricTestRunner.class)
public class NewsTitlesActivityTest {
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
    public void titlesOfTheChosenContractAreListed() throws Exception {
        StockOrder contract = new StockOrder();
        contract.market = 1;
        contract.name = "510050";
        QlMobileApp.getInstance().spUtils.putString("hyinfo", new Gson().toJson(contract));

        NewsTitlesActivity news = Robolectric.buildActivity(NewsTitlesActivity.class).setup().get();
        final ListView list = news.findViewById(R.id.lv_news);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        NewsTitle first = (NewsTitle) list.getAdapter().getItem(0);
        assertEquals("510050", first.code);
        assertTrue(first.title.length() > 0);
    }
}
