package com.sellalia.moni.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.moni.order.StrategyOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 投资学堂 and the like: the broker's page of the home entry's type; a strategy link of the page opens the strategy order. */
@RunWith(RobolectricTestRunner.class)
public class MoNiWebActivityTest {

    @Test
    public void thePageOfTheEntryLoadsAndItsStrategyLinkOpensTheOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoNiWebActivity.class);
        intent.putExtra("webtype", "1");
        MoNiWebActivity screen = Robolectric.buildActivity(MoNiWebActivity.class, intent).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("#/sso?webtype=1"));

        // logged in, as after the options login the page asks for (from_which_page 21)
        QlMobileApp.getInstance().isTradeLogin = true;
        String link = "hueyueinfo:{\"data\":[{\"optionsCode\":\"10005001\"}]}";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(StrategyOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(link, order.getStringExtra("info"));
        QlMobileApp.getInstance().isTradeLogin = false;
    }
}
