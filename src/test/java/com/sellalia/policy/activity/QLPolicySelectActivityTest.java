package com.sellalia.policy.activity;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForGPActivity;
import com.sellalia.common.bean.UnderlyingItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * 策略选择: the first underlying of the T-menu with its live price; a strategy, labelled by what its
 * trade screen does, opens that screen for it (the covered call after the stock login).
 */
@RunWith(RobolectricTestRunner.class)
public class QLPolicySelectActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        AppStart.servers();
        // the main screen names the T-menu's underlyings from their quotes
        AppStart.main();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void aStrategyOpensTheTradeScreenForTheQuotedUnderlying() throws Exception {
        QLPolicySelectActivity screen = AppStart.open(QLPolicySelectActivity.class);
        final TextView price = screen.findViewById(R.id.tv_nowPrice);
        // The name is read only once the price shows digits with a decimal point, so the quote
        // reply has been applied and the name compared at the end is the one shown for the live
        // quote.
        AppStart.idleUntil(() -> price.getText().toString().matches("[0-9]+\\.[0-9]+"));
        String underlying = ((TextView) screen.findViewById(R.id.tv_name)).getText().toString();
        assertFalse(underlying.isEmpty());

        // the speculation group's first row: 买入认购 | 买入认沽, then 卖出认沽 | 卖出认购 (index 4 sells a put)
        ListView strategies = screen.findViewById(R.id.lv_policy);
        // Building the row straight from the adapter with a throwaway parent avoids laying out the
        // list. Position 4 is the fifth strategy, as the group order above gives.
        View row = strategies.getAdapter().getView(4, null, new FrameLayout(screen));
        Button bull = row.findViewById(R.id.btn_red);
        assertEquals("卖出认沽", bull.getText().toString());
        bull.performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(QLPolicyTradeActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing extra fail instead of passing as a real index.
        assertEquals(4, next.getIntExtra("visible_index", -1));
        assertEquals(underlying, ((UnderlyingItem) next.getSerializableExtra("sub_index")).name);
    }

    @Test
    public void theCoveredCallOpensAfterTheSameCustomersStockLogin() throws Exception {
        session.loginOptions("100001", "111111");
        QLPolicySelectActivity screen = AppStart.open(QLPolicySelectActivity.class);
        ListView strategies = screen.findViewById(R.id.lv_policy);
        // Row 1's green button is 备兑开仓, as the assertion below pins.
        Button covered = strategies.getAdapter().getView(1, null, new FrameLayout(screen)).findViewById(R.id.btn_green);
        assertEquals("备兑开仓", covered.getText().toString());
        covered.performClick();

        // the stock login the covered call needs, with the same customer's number on the stock side
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginForGPActivity.class.getName(), login.getComponent().getClassName());
        // READ_PHONE_STATE is granted before the stock login screen is built, as the other login
        // tests do before any login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // LoginForGPActivity forwards to the broker's own screen, so the same intent and its
        // extras are retargeted at MinShengLoginForGPActivity.
        MinShengLoginForGPActivity stock = AppStart.login(Robolectric.buildActivity(MinShengLoginForGPActivity.class,
                login.setClass(screen, MinShengLoginForGPActivity.class)).setup().get(), "100001", "111111");
        AppStart.idleUntil(stock::isFinishing);

        // The trade screen is started by the finished stock login, not by 策略选择.
        Intent next = shadowOf(stock).getNextStartedActivity();
        assertEquals(QLPolicyTradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("visible_index", -1));
    }
}
