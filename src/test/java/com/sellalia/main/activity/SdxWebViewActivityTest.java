package com.sellalia.main.activity;

import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.sdx.TradeMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web risk pages: the page of the ini_url extra is loaded under the title it was given, as it
 * is when no TOKEN_VALUE comes with it (AnXinAgencyActivityTest opens one with a token).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdxWebViewActivityTest {

    /** 风险等级对照表 of the options trade home opens its page, without a token. */
    @Test
    public void theRiskLevelTableOpensItsPage() throws Exception {
        // the options session, as menu 0 is the options trade home's
        StandInSession session = StandInSession.options();
        SdxWebViewActivity screen = AppStart.open(SdxWebViewActivity.class, TradeMenu.open(0, "风险等级对照表"));
        assertEquals("风险等级对照表", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        // the bundled string resource exactly, with nothing appended, as no token came with it
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feng_xian_url), url);
        session.stop();
    }
}
