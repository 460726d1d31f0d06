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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** K线 of an underlying: the quote header and the bars from the quote server. */
@RunWith(RobolectricTestRunner.class)
public class KLineFragmentTest {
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
    public void barsOfTheUnderlyingAreDrawn() throws Exception {
        QlMobileApp.getInstance().spUtils.putString("hyinfo", "{\"market\":1,\"name\":\"510050\",\"code\":\"510050\",\"type\":5}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 3);
        SubMainActivity page = Robolectric.buildActivity(SubMainActivity.class, intent).setup().get();
        final TextView price = page.findViewById(R.id.tv_nowPrice);
        final KLineFrameLayout chart = page.findViewById(R.id.klineView);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return price.getText().toString().matches("\\d+\\.\\d+") && chart.getKLineView().getCurrentKLine() != null;
            }
        });
        KLineData bar = chart.getKLineView().getCurrentKLine();
        assertTrue(bar.highPrice >= bar.lowPrice && bar.lowPrice > 0);
    }
}
