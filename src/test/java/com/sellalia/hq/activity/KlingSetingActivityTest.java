package com.sellalia.hq.activity;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.IndicatorConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** K线设置 on the start's default settings: a mode chosen and a moving-average period switched off. */
@RunWith(RobolectricTestRunner.class)
public class KlingSetingActivityTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        // An empty save makes the screen fall back to its defaults, whatever an earlier test
        // stored.
        QlMobileApp.getInstance().spUtils.putString("k_setingdata", "");
        AppStart.launch();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    @Test
    public void modeAndPeriodsAreSaved() {
        KlingSetingActivity screen = AppStart.open(KlingSetingActivity.class);
        // The third mode button is stored as level "2".
        screen.findViewById(R.id.radiobtn_3).performClick();
        // Turning off this one switch leaves "5" and "20" as the remaining periods.
        screen.findViewById(R.id.switchButton10).performClick();

        // The read comes back without leaving the screen, so each change must be saved as it is
        // made.
        IndicatorConfig saved = new Gson().fromJson(QlMobileApp.getInstance().spUtils.getString("k_setingdata"), IndicatorConfig.class);
        assertEquals("2", saved.level);
        // the default period type 1 keeps its list in slowPeriods
        assertEquals(Arrays.asList("5", "20"), saved.slowPeriods);
    }
}
