package com.sellalia.hq.fragment;

import android.content.Intent;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.NumberUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** K线 of an underlying: the quote header and the bars from the quote server, the newest closing at the price. */
@RunWith(RobolectricTestRunner.class)
public class KLineFragmentTest {
    private StandInServer server;
    /** the screen under test, closed after it (its timers and pushes end with it) */
    private ActivityController<SubMainActivity> controller;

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
    public void barsOfTheUnderlyingAreDrawn() throws Exception {
        QlMobileApp.getInstance().spUtils.putString("hyinfo", "{\"market\":1,\"name\":\"510050\",\"code\":\"510050\",\"type\":5}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 3);
        SubMainActivity page = (controller = Robolectric.buildActivity(SubMainActivity.class, intent).setup()).get();
        final TextView price = page.findViewById(R.id.tv_nowPrice);
        final KLineFrameLayout chart = page.findViewById(R.id.klineView);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return price.getText().toString().matches("\\d+\\.\\d+") && chart.getKLineView().getCurrentKLine() != null;
            }
        });
        KLineData bar = chart.getKLineView().getCurrentKLine();
        assertEquals(price.getText().toString(), NumberUtils.formatPrice(bar.closePrice, 3, 3));
    }
}
