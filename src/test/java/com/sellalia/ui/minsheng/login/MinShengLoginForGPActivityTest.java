package com.sellalia.ui.minsheng.login;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.lz.zs.stub.StandInSession;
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

    @Test
    public void loginReachesTheStockTradeServerAndReturnsToTheCaller() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MinShengLoginForGPActivity.class);
        intent.putExtra("from_which_page", 10);
        MinShengLoginForGPActivity activity = Robolectric.buildActivity(MinShengLoginForGPActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_user)).setText("200001");
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("111111");
        activity.findViewById(R.id.btn_login_trade).performClick();

        // the notice that came with the login is shown first; its button goes on
        long end = System.currentTimeMillis() + 10000;
        while (activity.getSupportFragmentManager().findFragmentByTag("accounthint") == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View notice = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("accounthint")).getView();
        assertEquals("尊敬的客户：证券市场有风险，投资需谨慎。",
                ((TextView) notice.findViewById(R.id.sdx_dialog_content)).getText().toString());
        ((ViewGroup) notice.findViewById(R.id.sdx_dialog_buttons)).getChildAt(0).performClick();
        while (!activity.isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(app.isGpLogin);
        assertEquals(988, shadowOf(activity).getResultCode());
        assertEquals("张三", app.gpAccountInfo.basicInfo.clientName);
        assertEquals("200001", app.spUtils.getString("account_gp"));
        LoginRequest sent = new Gson().fromJson(app.spUtils.getString("gplogin_info"), LoginRequest.class);
        assertEquals("200001", sent.account);
        assertEquals("111111", sent.password);
    }

    /** An account whose login answer says the password must be changed (needModifyPwd) is asked to change it before it is logged in. */
    @Test
    public void anAccountThatMustChangeItsPasswordIsAskedFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MinShengLoginForGPActivity.class);
        intent.putExtra("from_which_page", 10);
        MinShengLoginForGPActivity activity = Robolectric.buildActivity(MinShengLoginForGPActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_user)).setText("200002");
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("222222");
        activity.findViewById(R.id.btn_login_trade).performClick();

        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() instanceof MultiChoiceDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(StandInSession.dialogText().contains("修改口令"));
        assertFalse(app.isGpLogin);
        assertFalse(activity.isFinishing());
    }
}
