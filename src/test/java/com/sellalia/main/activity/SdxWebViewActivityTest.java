package com.sellalia.main.activity;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.sdx.PageFetch;
import com.sellalia.sdx.TradeMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web risk pages: the page of the ini_url extra is loaded under the title it was given, with the
 * TOKEN_VALUE the trade home built from the server's token, or as it is without one; the stand-in
 * serves the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdxWebViewActivityTest {

    @Test
    public void thePageIsLoadedWithTheToken() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.feng_xian_url);
        ActivityController<SdxWebViewActivity> controller = Robolectric.buildActivity(SdxWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SdxWebViewActivity.class)
                        .putExtra("title", "风险测评").putExtra("ini_url", url)
                        .putExtra("TOKEN_VALUE", "ENCRYTP_TOKEN=abc&VALIDATE_TOKEN=def")).setup();
        SdxWebViewActivity activity = controller.get();

        assertEquals("风险测评", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        WebView page = (WebView) activity.findViewById(R.id.webview);
        assertEquals(url + "?ENCRYTP_TOKEN=abc&VALIDATE_TOKEN=def", shadowOf(page).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }

    /** 风险等级对照表 of the options trade home opens its page, without a token, as the stand-in serves it. */
    @Test
    public void theRiskLevelTableOpensItsServedPage() throws Exception {
        StandInSession session = StandInSession.options();
        SdxWebViewActivity screen = AppStart.open(SdxWebViewActivity.class, TradeMenu.open(0, "风险等级对照表"));
        String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feng_xian_url), url);
        assertTrue(PageFetch.text(url, session.server).contains("投资者风险承受能力与产品风险等级对照表"));
        session.stop();
    }
}
