package com.sellalia.common.view;

import android.app.Application;
import android.content.Intent;

import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.service.FengXianService;
import com.sellalia.options.OptionsStart;
import com.sellalia.options.activity.DialogActivity;
import com.sellalia.options.activity.MoneyInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The risk tip: an options account whose real-time risk degree is past 100% is told so once, on the
 * first funds answer a screen gets. The server here is one of the test's own, with such an account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RiskTipManagerTest {
    private StandInServer server;
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        // Each replace adds a row right under its section header in the server's data, giving
        // options account 100003 a holder and a short position.
        server = OptionsStart.ownServer(data -> data
                .replace("[account]\n", "[account]\noptions,100003,111111,王五,9999,5000.00\n")
                .replace("[holder]\n", "[holder]\n100003,1,A100000003,1000000301\n")
                .replace("[position]\n", "[position]\n100003,10005001,1,0.1900,short,0\n"));
        session = StandInSession.start();
        // The options trade address list has a single entry, which points at this server's options
        // port.
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        session.app.spUtils.putString("risk_tip", "");
        // as the start does: the flag set, and the risk service's first start seeds the tips not yet shown
        session.app.IsShowRiskTip = true;
        Robolectric.buildService(FengXianService.class).create();
        session.loginOptions("100003", "111111");
    }

    @After
    public void tearDown() {
        // The flag is put back before the session stops, so it is not left set on the shared
        // application object.
        session.app.IsShowRiskTip = false;
        session.stop();
        server.stop();
    }

    @Test
    public void riskPastTheLimitIsToldOnce() {
        MoneyInfoActivity screen = AppStart.open(MoneyInfoActivity.class);
        // Peeking leaves the started screen queued, so the next line can still take it.
        StandInSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent tip = shadowOf(screen).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), tip.getComponent().getClassName());
        assertTrue(tip.getStringExtra("message"), tip.getStringExtra("message").contains("已超过100%"));

        // the next screen's funds answer tells nothing again
        MoneyInfoActivity again = AppStart.open(MoneyInfoActivity.class);
        // Waiting until the funds rows arrive shows that the second answer came in. The null check
        // that follows therefore means no tip was shown, not that the answer was still pending.
        android.widget.ListView funds = (android.widget.ListView) again.findViewById(com.lz.zs.R.id.lv_money_info);
        StandInSession.waitFor(() -> funds.getAdapter().getCount() > 0);
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
