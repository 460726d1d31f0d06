package com.sellalia.hq.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 明细 of a contract: the tick list from the quote server, drawn once its quote has come, each tick
 * at its time of the session with its kind (性质).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Each test starts its own quote server and stops it after, so no reply from one test
        // reaches the next.
        server = AppStart.launched();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void ticksOfTheContractAreListed() throws Exception {
        SubMainActivity page = AppStart.contractPage("{\"market\":18,\"name\":\"10005002\",\"code\":\"10005002\",\"remark\":\"C\",\"type\":4}", 0);
        final ListView ticks = page.findViewById(R.id.lv_detail);
        // the list is drawn after two round trips (ticks, then the quote); a loaded machine takes a while
        long end = System.currentTimeMillis() + 30000;
        // Loops until the adapter is set and holds rows. Each pass drains the main looper so
        // replies posted from network threads run, then sleeps 20 ms; past 30 s the assertion
        // fails.
        while (ticks.getAdapter() == null || ticks.getAdapter().getCount() == 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < ticks.getAdapter().getCount(); i++) {
            View row = ticks.getAdapter().getView(i, null, ticks);
            String time = ((TextView) row.findViewById(R.id.tv_time)).getText().toString();
            // Hours 09 (only minutes 30–59), 10, 11, 13 and 14. "11:29:59" passes; "12:00:00" and
            // "09:15:00" fail.
            assertTrue(time, time.matches("(09:[3-5]|1[0134]:[0-5])\\d:[0-5]\\d"));
            String kind = ((TextView) row.findViewById(R.id.tv_xz)).getText().toString();
            // Two characters: 多 or 空, then 开 or 换.
            assertTrue(kind, kind.matches("[多空][开换]"));
        }
    }
}
