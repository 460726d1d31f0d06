package com.sellalia.main.activity;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lz.zs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web risk pages: the page of the ini_url extra is loaded with the TOKEN_VALUE the trade home
 * built from the server's token, under the title it was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdxWebViewActivityTest {

    @After
    public void tearDown() throws Exception {
    }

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

}
