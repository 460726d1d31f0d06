package com.sellalia.ui.minsheng.login;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.view.MultiChoiceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock login of broker 50 (qlmobile.cfg qsdm=50) against the stand-in stock trade server: the
 * account's notice from the login answer is shown before the login completes.
 */
@RunWith(RobolectricTestRunner.class)
public class MinShengLoginForGPActivityTest {

    private StandInServer server;
    private QlMobileApp app;

    @Before
    public void setUp() throws Exception {
        server = StandInServers.get();
        app = QlMobileApp.getInstance();
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        app.isGpLogin = false;
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.stocksPort() + "|股票交易服务器|1"), "addr_trade_gp");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        if (app.mTradegpNet != null) {
            app.mTradegpNet.closeSession();
        }
        // QlMobileApp.init made its CrashHandler the JVM's default handler
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** the login screen as the stock trade menu opens it, the account's login sent */
    private static MinShengLoginForGPActivity login(String account, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MinShengLoginForGPActivity.class).putExtra("from_which_page", 10);
        return AppStart.login(Robolectric.buildActivity(MinShengLoginForGPActivity.class, intent).setup().get(), account, password);
    }

    @Test
    public void loginReachesTheStockTradeServerAndReturnsToTheCaller() throws Exception {
        MinShengLoginForGPActivity activity = login("200001", "111111");

        // the notice that came with the login is shown first; its button goes on
        View notice = StandInSession.dialog(activity.getSupportFragmentManager(), "accounthint").getView();
        assertEquals("尊敬的客户：证券市场有风险，投资需谨慎。",
                ((TextView) notice.findViewById(R.id.sdx_dialog_content)).getText().toString());
        ((ViewGroup) notice.findViewById(R.id.sdx_dialog_buttons)).getChildAt(0).performClick();
        AppStart.idleUntil(activity::isFinishing);
        assertTrue(app.isGpLogin);
        assertEquals(988, shadowOf(activity).getResultCode());
        assertEquals("张三", app.gpAccountInfo.basicInfo.clientName);
        assertEquals("200001", app.spUtils.getString("account_gp"));
        // the request is kept for a relogin, and the preferences file holds no password
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ql_mobile", 0).getAll().toString().contains("111111"));
        LoginRequest sent = new Gson().fromJson(app.gpLoginInfo, LoginRequest.class);
        assertEquals("200001", sent.account);
        assertEquals("111111", sent.password);
    }

    /** The back key closes the login screen, as its close button does. */
    @Test
    public void backKeyClosesTheLoginScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MinShengLoginForGPActivity.class).putExtra("from_which_page", 10);
        MinShengLoginForGPActivity activity = Robolectric.buildActivity(MinShengLoginForGPActivity.class, intent).setup().get();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** An account whose login answer says the password must be changed (needModifyPwd) is asked to change it before it is logged in. */
    @Test
    public void anAccountThatMustChangeItsPasswordIsAskedFirst() throws Exception {
        MinShengLoginForGPActivity activity = login("200002", "222222");

        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MultiChoiceDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandInSession.dialogText().contains("修改口令"));
        assertFalse(app.isGpLogin);
        assertFalse(activity.isFinishing());
    }
}
