package com.sellalia.futures.trade.activity;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Futures login: account and password typed, [180,0] then [180,2] against the stand-in (QLFuturesMainActivityTest logs in so); a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class QLFuturesLoginActivityTest {
    private StandInSession session;
    private ActivityController<QLFuturesLoginActivity> controller;

    @Before
    public void start() throws Exception {
        session = session();
    }

    @After
    public void stop() {
        // the screen's presenter leaves the event bus, which outlives the test
        controller.pause();
        // The trade link may never have been opened, for example if setup failed before the login
        // was sent.
        if (session.app.mTradeqhNet != null) {
            session.app.mTradeqhNet.closeConnect();
        }
        session.stop();
    }

    /** a session whose futures trade address is the stand-in's */
    static StandInSession session() throws Exception {
        StandInSession session = StandInSession.start();
        session.app.getFuturesTradeCfg().parse("[QhIp]\nnum=1\nip1=127.0.0.1:" + session.server.futuresPort() + "|期货交易服务器");
        return session;
    }

    /** the login screen, as the home grid's 期货交易 opens it, with the account's login sent */
    static ActivityController<QLFuturesLoginActivity> login(String account, String password) {
        // setup() runs the screen through create, start and resume before the fields are filled.
        ActivityController<QLFuturesLoginActivity> controller = Robolectric.buildActivity(QLFuturesLoginActivity.class).setup();
        QLFuturesLoginActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.et_user)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        ((Button) ((ViewGroup) screen.findViewById(R.id.et_pwd).getParent()).getChildAt(3)).performClick();
        return controller;
    }

    @Test
    public void wrongPasswordIsRefused() {
        controller = login("300001", "999999");
        StandInSession.waitFor(() -> StandInSession.dialogText().contains("交易密码错误"));
        // A refused login opens no other screen.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }
}
