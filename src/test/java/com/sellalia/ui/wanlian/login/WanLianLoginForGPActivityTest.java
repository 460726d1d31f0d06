package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.content.Intent;

import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The stock login opened from the policy page (from_which_page 18) against the stand-in stock trade server. */
@RunWith(RobolectricTestRunner.class)
public class WanLianLoginForGPActivityTest {

    private StandInServer server;
    private QlMobileApp app;

    @Before
    public void setUp() throws Exception {
        server = StandInServers.get();
        app = QlMobileApp.getInstance();
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        // Starts from no stock login, so the assertion at the end reflects only this attempt.
        app.isGpLogin = false;
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.stocksPort() + "|股票交易服务器|1"), "addr_trade_gp");
        // The login screen needs the phone-state permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // Null when no stock connection was opened.
        if (app.mTradegpNet != null) {
            app.mTradegpNet.closeSession();
        }
        // QlMobileApp.init made its CrashHandler the JVM's default handler
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A stock account other than the logged-in options account is refused: the app is not left logged in to stocks. */
    @Test
    public void aStockAccountUnlikeTheOptionsAccountIsNotLoggedIn() throws Exception {
        // This options account differs from the stock account 200001 entered below, and the
        // refusal turns on that difference.
        app.qqAccountInfo.basicInfo.accountId = "300001";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WanLianLoginForGPActivity.class).putExtra("from_which_page", 18);
        AppStart.login(Robolectric.buildActivity(WanLianLoginForGPActivity.class, intent).setup().get(), "200001", "111111");

        AppStart.idleUntil(() -> "期权与股票账户不一致".equals(ShadowToast.getTextOfLatestToast()));
        // Checked only after the mismatch toast has shown.
        assertFalse(app.isGpLogin);
    }
}
