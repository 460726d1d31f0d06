package com.sellalia.policy.activity;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.PairBean;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 请选择券商: the broker picked from brokers.cfg's list is the one the open login screen takes and keeps. */
@RunWith(RobolectricTestRunner.class)
public class QLSelectBrokersActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        session.app.mBrokersInfo = null;
        session.app.resetConfigurationFile();
        session.stop();
    }

    @Test
    public void thePickedBrokerIsTakenByTheLoginScreen() {
        MinShengLoginForQQActivity login = AppStart.open(MinShengLoginForQQActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MinShengLoginForQQActivity.class).putExtra("from_which_page", 12));

        QLSelectBrokersActivity select = Robolectric.buildActivity(QLSelectBrokersActivity.class).setup().get();
        ListView brokers = select.findViewById(R.id.lv_brokers);
        assertEquals(1, brokers.getAdapter().getCount());
        assertEquals("民生证券", ((PairBean) brokers.getAdapter().getItem(0)).name);
        brokers.performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(select.isFinishing());
        assertEquals("民生证券", ((TextView) login.findViewById(R.id.tv_qs)).getText().toString());
        assertEquals(50, session.app.mBrokersInfo.code);
        assertEquals(50, session.app.spUtils.getInt("brokers_code"));
    }
}
