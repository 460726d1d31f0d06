package com.sellalia.moni.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.moni.order.StrategyOrderActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 玩赚期权, 投资学堂 and 我要开户: the broker's page of the home entry's type, from loopback; a strategy
 * link of the page asks for the options login first and then opens the strategy order.
 */
@RunWith(RobolectricTestRunner.class)
public class MoNiWebActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        AppStart.servers();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void theHomeEntryOpensItsPageFromLoopbackUnderThePagesTitle() throws Exception {
        // the main screen on the launch intent, so the home grid is shown
        Activity main = AppStart.open(QLMainActivityNew.class, AppStart.launch());
        Intent web = AppStart.tapHomeEntry(main, "投资学堂");
        assertEquals(MoNiWebActivity.class.getName(), web.getComponent().getClassName());
        MoNiWebActivity screen = AppStart.open(MoNiWebActivity.class, web);
        WebView page = screen.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // the page is served from loopback, and the fragment carries the entry's web type
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("#/sso?webtype=1"));
        // the page names itself
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "投资学堂");
        assertEquals("投资学堂", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aStrategyLinkOpensTheOrderAfterTheOptionsLogin() throws Exception {
        // the web type is a string extra
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoNiWebActivity.class).putExtra("webtype", "0");
        MoNiWebActivity screen = AppStart.open(MoNiWebActivity.class, intent);
        WebView page = screen.findViewById(R.id.webview);
        // a strategy link of the page; the whole link is passed on unchanged as the order's info
        String link = "hueyueinfo:{\"data\":[{\"optionsCode\":\"10005001\"}]}";
        // true: the WebView does not load the link itself
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));

        // the login is started for a result, so the order waits until it comes back
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoginForQQActivity.class.getName(), login.getComponent().getClassName());
        // granted before the login screen is created, as the login asks for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MinShengLoginForQQActivity options = AppStart.login(AppStart.open(MinShengLoginForQQActivity.class,
                new Intent(login).setClass(screen, MinShengLoginForQQActivity.class)), "100001", "111111");
        StandInSession.waitFor(options::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        // the login's result is handed back to the web screen by hand
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(StrategyOrderActivity.class.getName(), order.getComponent().getClassName());
        // the link as the page gave it
        assertEquals(link, order.getStringExtra("info"));
    }
}
