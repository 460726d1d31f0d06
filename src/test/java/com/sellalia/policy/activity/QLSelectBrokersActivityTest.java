package com.sellalia.policy.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.PairBean;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.ui.dongxing.login.DongXingLoginForQQActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForGPActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;
import com.sellalia.utils.IniFile;

import java.io.IOException;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 请选择券商 in the generic build: its start gets every broker's trade servers; 期权交易 and 股票交易 open
 * the login of brokers.cfg's first broker, which asks for a broker; the one picked from brokers.cfg's
 * list is the one the open login screen takes and keeps, with its servers, and the account logs in;
 * so too on another broker's login screen, which stays open when its account history is left with back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QLSelectBrokersActivityTest.GenericBuild.class)
public class QLSelectBrokersActivityTest {

    /**
     * The generic build: qlmobile.cfg [login] qsdm=0. It shadows IniFile, not the app object that
     * outlives this class with another test's shadow of it.
     */
    @Implements(IniFile.class)
    public static class GenericBuild {
        /**
         * Reads the whole asset as text. Only qlmobile.cfg is rewritten, and any qsdm number in it
         * becomes 0.
         */
        @Implementation
        protected String readText(Context context, String name) {
            try (Scanner in = new Scanner(context.getAssets().open(name), "UTF-8")) {
                // The \A delimiter makes the whole stream one token, and an empty asset gives ""
                // instead of throwing.
                String text = in.useDelimiter("\\A").hasNext() ? in.next() : "";
                return name.equals("qlmobile.cfg") ? text.replaceAll("qsdm=\\d+", "qsdm=0") : text;
            } catch (IOException e) {
                // A missing or unreadable asset reads as empty text.
                return "";
            }
        }
    }

    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
        // Every login in this class needs READ_PHONE_STATE, so it is granted before any screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        // The app object outlives the test. Clearing the picked broker and reloading the config
        // keeps broker 50 from reaching the next test.
        session.app.mBrokersInfo = null;
        session.app.resetConfigurationFile();
        session.stop();
    }

    @Test
    public void thePickedBrokerIsTakenByTheLoginScreen() throws Exception {
        // the trade servers are those the generic build's start gets, not the session's
        session.app.spUtils.remove("addr_trade_qq");
        // Without the stored trade addresses, the app has to use the servers the start fetches.
        session.app.spUtils.remove("addr_trade_gp");
        AppStart.launched();
        // The dialog text is the failure message, so an unexpected dialog is shown in the report.
        assertFalse(StandInSession.dialogText(), StandInSession.dialogText().contains("券商代码错误"));
        // The stock entry forwards at once to the login of brokers.cfg's first broker, 民生证券.
        Intent stock = shadowOf(Robolectric.buildActivity(LoginForGPActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MinShengLoginForGPActivity.class.getName(), stock.getComponent().getClassName());
        // as 期权交易 on the home screen starts it
        Intent options = new Intent(RuntimeEnvironment.getApplication(), LoginForQQActivity.class).putExtra("from_which_page", 13);
        MinShengLoginForQQActivity login = AppStart.open(MinShengLoginForQQActivity.class,
                shadowOf(Robolectric.buildActivity(LoginForQQActivity.class, options).setup().get()).getNextStartedActivity());
        assertEquals("请选择券商", ((TextView) login.findViewById(R.id.tv_qs)).getText().toString());

        login.findViewById(R.id.rl_account).performClick();
        QLSelectBrokersActivity select = Robolectric.buildActivity(QLSelectBrokersActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ListView brokers = select.findViewById(R.id.lv_brokers);
        // The generic build's list holds exactly one broker, so position 0 below is 民生证券.
        assertEquals(1, brokers.getAdapter().getCount());
        assertEquals("民生证券", ((PairBean) brokers.getAdapter().getItem(0)).name);
        // A null view with position 0 and id 0 is enough for the list's item listener.
        brokers.performItemClick(null, 0, 0);
        // Idling the main looper delivers the pick back to the login screen before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(select.isFinishing());
        assertEquals("民生证券", ((TextView) login.findViewById(R.id.tv_qs)).getText().toString());
        // The pick is held both in memory and in the preferences, so it survives a restart.
        assertEquals(50, session.app.mBrokersInfo.code);
        assertEquals(50, session.app.spUtils.getInt("brokers_code"));
        // the broker's own options server, picked by its name from those the start got
        assertTrue(session.app.spUtils.getList("addr_trade_qq").contains("127.0.0.1:" + session.server.optionsPort()));

        AppStart.login(login, "100001", "111111");
        AppStart.idleUntil(login::isFinishing);
        assertTrue(session.app.isTradeLogin);
        // the trade screens read the picked broker's own settings, trade_server50.ini
        assertEquals(14, session.app.getTradeCfg().getInt("opt_期权首页菜单", "cn", 0));
    }

    @Test
    public void anotherBrokersLoginStaysOpenAndTakesThePickedBrokersServers() throws Exception {
        // a broker picked before (东兴, 34) opens its own login screen; 民生证券 is picked there
        session.app.spUtils.putInt("brokers_code", 34);
        session.app.spUtils.putString("brokers_name", "东兴证券");
        session.app.spUtils.remove("addr_trade_qq");
        AppStart.launched();
        Intent options = new Intent(RuntimeEnvironment.getApplication(), LoginForQQActivity.class).putExtra("from_which_page", 13);
        Intent next = shadowOf(Robolectric.buildActivity(LoginForQQActivity.class, options).setup().get()).getNextStartedActivity();
        assertEquals(DongXingLoginForQQActivity.class.getName(), next.getComponent().getClassName());
        DongXingLoginForQQActivity login = AppStart.open(DongXingLoginForQQActivity.class, next);
        // the account history, left with back: the login screen stays
        login.findViewById(R.id.iv_user).performClick();
        // RESULT_CANCELED with no data is what back gives the history screen's caller.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());

        login.findViewById(R.id.rl_account).performClick();
        QLSelectBrokersActivity select = Robolectric.buildActivity(QLSelectBrokersActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((ListView) select.findViewById(R.id.lv_brokers)).performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("民生证券", ((TextView) login.findViewById(R.id.tv_qs)).getText().toString());

        AppStart.login(login, "100001", "111111");
        AppStart.idleUntil(() -> session.app.isTradeLogin);
    }
}
