package com.sellalia.login;

import android.app.Application;

import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

/** The options login over loopback: [146,0] key exchange, then [146,1] with account and password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QqLoginPresenterTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void loginFillsTheAccountFromTheServersAnswer() {
        session.loginOptions("100001", "111111");

        assertEquals(Collections.singleton("logged in"), new HashSet<>(session.loginEvents));
        assertEquals("100001", session.app.qqAccountInfo.basicInfo.accountId);
        assertEquals("张三", session.app.qqAccountInfo.basicInfo.clientName);
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        session.loginOptions("100001", "999999");

        // the login may go out twice (the queued request resent on connect and the screen's own)
        assertEquals("error:交易密码错误", session.loginEvents.get(0));
        assertEquals(1, new HashSet<>(session.loginEvents).size());
    }
}
