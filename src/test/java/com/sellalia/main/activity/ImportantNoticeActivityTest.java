package com.sellalia.main.activity;

import android.webkit.WebView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 重要通告: the broker's notice file from the message server, registered with no options account logged in. */
@RunWith(RobolectricTestRunner.class)
public class ImportantNoticeActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        // the message server's address, as the attestation reply saves it (QLDataLoad.updateConnectAddr)
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:" + session.server.newsPort() + "|资讯服务器|1"), "addr_message");
        // no options login in this run: the register request carries an empty account
        session.app.qqAccountInfo = new AccountInfo();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void theNoticeFileIsShown() {
        WebView page = AppStart.open(ImportantNoticeActivity.class).findViewById(R.id.webview);
        final ShadowWebView shadow = shadowOf(page);
        // the notice is asked of the message server once the screen opens, so the page is loaded
        // only after that reply; asserting at once would see nothing loaded
        StandInSession.waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null);
        // the loaded data is the failure message, so a miss shows what the page got instead
        assertTrue(shadow.getLastLoadDataWithBaseURL().data, shadow.getLastLoadDataWithBaseURL().data.contains("本系统为仿真环境"));
    }
}
