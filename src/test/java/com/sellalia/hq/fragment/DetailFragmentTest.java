package com.sellalia.hq.fragment;

import android.content.Intent;
import android.widget.ListView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** 明细 of a contract: the tick list from the quote server, drawn once its quote has come. */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {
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
    public void ticksOfTheContractAreListed() throws Exception {
        QlMobileApp.getInstance().spUtils.putString("hyinfo", "{\"market\":18,\"name\":\"10005002\",\"code\":\"10005002\",\"remark\":\"C\",\"type\":4}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", 0);
        SubMainActivity page = Robolectric.buildActivity(SubMainActivity.class, intent).setup().get();
        final ListView ticks = page.findViewById(R.id.lv_detail);
        AppStart.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ticks.getAdapter() != null && ticks.getAdapter().getCount() > 0;
            }
        });
    }
}
