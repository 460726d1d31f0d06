/*
 * Robolectric tests of the options login screen against a local test server. setUp points the
 * quotes and options trade address lists at that server's ports and clears isTradeLogin on the
 * shared application object. Each test builds the activity through open(), drives it with
 * AppStart.login or an EventBus broker event, then checks the app's login state, stored
 * preferences and shown dialogs or toasts. tearDown closes any session and undoes the global state
 * a test may leave behind.
 */
package com.sellalia.ui.minsheng.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.TradeConnection;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options login of broker 50 (qlmobile.cfg qsdm=50) against the stand-in options trade server.
 */
@RunWith(RobolectricTestRunner.class)
public class MinShengLoginForQQActivityTest {

    private StandInServer server;
    private QlMobileApp app;

    @Before
    public void setUp() throws Exception {
        server = AppStart.servers();
        app = QlMobileApp.getInstance();
        // Each entry is host:port|name|1, written through spUtils before the activity is built so
        // the login screen reads these addresses.
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        // The application object is shared by every test, so the flag is reset to make a true
        // value below come only from this test's login.
        app.isTradeLogin = false;
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // The connection exists only if some login got as far as connecting; the empty-field test
        // never does.
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.closeSession();
        }
        // QlMobileApp.init made its CrashHandler the JVM's default handler, which would end the
        // test JVM on a later test's uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(null);
        // a broker chosen here would switch later tests to that broker's trade config
        app.mBrokersInfo = null;
        // Runs after mBrokersInfo is cleared, so the default trade config is loaded again for the
        // next test.
        app.resetConfigurationFile();
    }

    private static MinShengLoginForQQActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MinShengLoginForQQActivity.class).putExtra("from_which_page", 12);
        // setup() creates, starts and resumes the activity, so its views exist before the account
        // is typed in.
        return Robolectric.buildActivity(MinShengLoginForQQActivity.class, intent).setup().get();
    }

    @Test
    public void loginReachesTheTradeServerAndReturnsToTheCaller() throws Exception {
        // AppStart.login fills in the account and password and sends the login; idleUntil then
        // runs pending work until the screen finishes.
        MinShengLoginForQQActivity activity = AppStart.login(open(), "100001", "111111");
        AppStart.idleUntil(activity::isFinishing);

        assertTrue(app.isTradeLogin);
        assertEquals(986, shadowOf(activity).getResultCode());
        assertEquals("张三", app.qqAccountInfo.basicInfo.clientName);
        assertEquals("100001", app.spUtils.getString("account_qq"));
        // the request is kept for a relogin, and the preferences file holds no password
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ql_mobile", 0).getAll().toString().contains("111111"));
        // The kept request must decode back into LoginRequest through Gson, so the stored JSON's
        // field names have to match its fields.
        LoginRequest sent = new Gson().fromJson(app.qqLoginInfo, LoginRequest.class);
        assertEquals("100001", sent.account);
        assertEquals("111111", sent.password);
        assertEquals(6, sent.clientType);
    }

    @Test
    public void wrongPasswordShowsTheServersRefusalOnceAndStaysLoggedOut() throws Exception {
        // BaseActivity.dialog is static and may still hold a dialog from an earlier test, so it is
        // cleared for the wait below to see only this login's dialog.
        BaseActivity.dialog = null;
        MinShengLoginForQQActivity activity = AppStart.login(open(), "100001", "999999");
        AppStart.idleUntil(() -> BaseActivity.dialog != null);

        assertTrue(BaseActivity.dialog.isShowing());
        assertTrue(StandInSession.text(BaseActivity.dialog.getWindow().getDecorView()).contains("交易密码错误"));
        // one login went out, so one answer
        int shown = 0;
        // Every shown dialog is scanned, not only the latest one, so a second copy of the refusal
        // would raise the count to 2.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += StandInSession.text(dialog.getWindow().getDecorView()).contains("交易密码错误") ? 1 : 0;
        }
        assertEquals(1, shown);
        assertFalse(app.isTradeLogin);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedBeforeAnyConnection() {
        // an earlier test's link stays: a late connect event of it logs in on app.mTradeqqNet
        TradeConnection before = app.mTradeqqNet;
        MinShengLoginForQQActivity activity = AppStart.login(open(), "", "111111");
        assertEquals("输入账户不能为空！", ShadowToast.getTextOfLatestToast());

        AppStart.login(activity, "100001", "");
        assertEquals("输入密码不能为空！", ShadowToast.getTextOfLatestToast());
        assertSame(before, app.mTradeqqNet);
    }

    @Test
    public void chosenBrokerKeepsItsOwnOptionsAddressesFromAddrList() {
        // type=2, then addrN=host:port|broker|kind. Only 9001 is an options entry of 民生证券; 9002 is
        // a stock entry and 9003 belongs to another broker.
        app.spUtils.putString("addr_list", "type=2,addr1=10.0.0.1:9001|民生证券|期权,addr2=10.0.0.1:9002|民生证券|股票,"
                + "addr3=10.0.0.2:9003|国金证券|期权");
        MinShengLoginForQQActivity activity = open();
        PairBean broker = new PairBean();
        broker.code = 50;
        broker.name = "民生证券";
        // Posting the broker has the same effect as picking it from the broker list. Idling the
        // main looper lets the activity handle the event before the checks.
        EventBus.getDefault().post(new WrapperBean(broker));
        shadowOf(Looper.getMainLooper()).idle();

        // addr_list's entry and brokers.cfg's, options only, without the broker's name part
        assertEquals(new HashSet<>(Arrays.asList("10.0.0.1:9001", "127.0.0.1:17004")),
                new HashSet<>(app.spUtils.getList("addr_trade_qq")));
        assertEquals(50, app.spUtils.getInt("brokers_code"));
        assertEquals("民生证券", ((TextView) activity.findViewById(R.id.tv_qs)).getText().toString());
    }
}
