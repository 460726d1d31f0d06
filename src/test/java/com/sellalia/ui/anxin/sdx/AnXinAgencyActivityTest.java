package com.sellalia.ui.anxin.sdx;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.main.activity.SdxWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The broker's to-do items of the stock account ([108,153], asked with the account and its
 * password): counted by kind, and a must-do item opens its page with a token ([108,152]) for the
 * account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnXinAgencyActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stock session; tearDown stops it even after a failure.
        session = StandInSession.stock();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void aMustDoItemOpensItsPageWithAToken() throws Exception {
        AnXinAgencyActivity activity = AppStart.open(AnXinAgencyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AnXinAgencyActivity.class).putExtra("from_where", "from_gp").putExtra("token_flag", "1").putExtra("title", "待办事项"));
        TextView mustDo = (TextView) activity.findViewById(R.id.tv_bb);
        // The three counts come in one reply, so once 必办 is filled the other two are read without
        // waiting again.
        StandInSession.waitFor(() -> mustDo.getText().toString().equals("必办1条"));
        assertEquals("待办1条", ((TextView) activity.findViewById(R.id.tv_db)).getText().toString());
        assertEquals("待阅1条", ((TextView) activity.findViewById(R.id.tv_dy)).getText().toString());

        TextView item = (TextView) ((LinearLayout) activity.findViewById(R.id.lin_bb)).getChildAt(0);
        assertEquals("签署风险揭示书", item.getText().toString());
        item.performClick();
        // The page opens only after the token reply ([108,152]) comes back, not on the click
        // itself.
        StandInSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The peek above leaves the intent in place; this call takes it.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdxWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("TOKEN_VALUE").endsWith("&msgId=101"));
        // the token names the account, as the other token builders do
        String token = page.getStringExtra("TOKEN_VALUE").replaceAll("^ENCRYTP_TOKEN=([^&]*)&.*$", "$1");
        // A token that is not Base64 makes the decoder throw, which fails the test.
        assertTrue(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).contains("\"acctCode\":\"200001\""));
        // the page's screen loads the item's page with the token
        WebView web = AppStart.open(SdxWebViewActivity.class, page).findViewById(R.id.webview);
        // The whole TOKEN_VALUE, msgId included, is appended after the "?" of the item's page.
        assertEquals("http://127.0.0.1:17080/todo/101.html?" + page.getStringExtra("TOKEN_VALUE"), shadowOf(web).getLastLoadedUrl());
    }
}
