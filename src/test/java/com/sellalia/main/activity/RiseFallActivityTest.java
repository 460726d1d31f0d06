package com.sellalia.main.activity;

import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** 涨跌: the quote of the quote menu's first underlying, asked of the quote server, is shown. */
@RunWith(RobolectricTestRunner.class)
public class RiseFallActivityTest {
    private StandInServer server;
    private ActivityController<RiseFallActivity> controller;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        AppStart.launch();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // the quote link outlives the screen: its late replies go to no handler, not the closed screen's
            QlMobileApp.getInstance().mHqNet.setHandler(null);
        }
        AppStart.stop(server);
    }

    @Test
    public void showsTheMenuUnderlyingQuote() throws Exception {
        RiseFallActivity screen = (controller = Robolectric.buildActivity(RiseFallActivity.class).setup()).get();
        final TextView price = screen.findViewById(R.id.tv_nowPrice);
        TextView changePercent = screen.findViewById(R.id.tv_fd);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return price.getText().length() > 0;
            }
        });
        assertTrue(Double.parseDouble(price.getText().toString()) > 0);
        assertTrue(changePercent.getText().toString().endsWith("%"));
    }
}
