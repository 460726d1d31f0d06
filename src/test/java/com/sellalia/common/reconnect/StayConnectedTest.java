package com.sellalia.common.reconnect;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.ForegroundTimeoutMonitor;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A6 stay connected: the options link the server drops comes back once (one new link, one [146,0]
 * key exchange, one [146,1] relogin from the saved login) and answers again; after 15 minutes in
 * the background the main screen asks for a new login.
 */
@RunWith(RobolectricTestRunner.class)
public class StayConnectedTest {
    private StandInServer server;
    private final QlMobileApp app = QlMobileApp.getInstance();
    private ActivityController<QLMainActivityNew> main;
    private volatile int funds;

    @Before
    public void setUp() throws Exception {
        // the monitor registers once a process, with the application of the test that came first
        Field monitor = ForegroundTimeoutMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        // The field is static, so the object passed is null.
        monitor.set(null, null);
        server = AppStart.servers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The controller is kept so that the timeout test can drive the screen's lifecycle.
        main = Robolectric.buildActivity(QLMainActivityNew.class, AppStart.launch()).setup();
    }

    @After
    public void tearDown() {
        // QlMobileApp is one instance per process, so the flag would carry into the next test.
        app.isTradeLogin = false;
        QqReconnectTask.getInstance().stop();
        ConnectionManager.getInstance().closeClient(4);
        // The timeout test never registers; EventBus only logs a warning then.
        EventBus.getDefault().unregister(this);
        AppStart.stop(server);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Counts replies to the 217 query sent below, and no other event.
        if (event.getArg1() == 100 && event.getArg2() == 146 && event.getArg3() == 217) {
            // funds is volatile: written where EventBus delivers, read by idleUntil's polling on
            // the test thread.
            funds++;
        }
    }

    /** The options login of the main screen's trade tab. */
    private void loginFromTheTradeTab() throws Exception {
        ((RadioGroup) main.get().findViewById(R.id.rl_btm)).getChildAt(3).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        QLLoginForAllActivity login = Robolectric.buildActivity(QLLoginForAllActivity.class, intent).setup().get();
        // Lets the login screen's posted start-up work finish before the fields are typed into.
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.login(login, "100001", "111111");
        AppStart.idleUntil(() -> app.isTradeLogin);
    }

    @Test
    public void droppedOptionsLinkComesBackOnce() throws Exception {
        loginFromTheTradeTab();
        // Counts taken before the drop, so the assertions below check deltas only.
        int links = server.optionsCount("link");
        server.dropOptionsLinks();
        // the link is seen down off the main looper, which is not run here: the relogin that
        // raises the flag again goes through it, and may come back within one idle
        for (long end = System.currentTimeMillis() + 10000; app.isqqReconnect; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Taken once the reconnect is seen. The key exchange and relogin counted below are the
        // ones that follow.
        int keys = server.optionsCount("146,0"), logins = server.optionsCount("146,1");
        // the network's broadcast comes while the link is down
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for both a new relogin and the reconnect task's end. Either alone could still be
        // followed by another link.
        AppStart.idleUntil(() -> server.optionsCount("146,1") > logins && !QqReconnectTask.getInstance().running);

        // Registered only now, so the count holds the query's replies alone.
        EventBus.getDefault().register(this);
        TradeRecordBase record = new TradeRecordBase();
        record.fundAccount = "100001";
        record.password = "111111";
        app.mTradeqqNet.sendTradeQuery217(record);
        AppStart.idleUntil(() -> funds > 0);
        // Exactly one each: a second reconnect would make any of these 2.
        assertEquals(1, server.optionsCount("link") - links);
        assertEquals(1, server.optionsCount("146,0") - keys);
        assertEquals(1, server.optionsCount("146,1") - logins);
    }

    @Test
    public void timeoutPromptShowsOnTheMainScreen() throws Exception {
        loginFromTheTradeTab();
        // The fifteen-minute setting is stored as its string resource, as the settings screen
        // would.
        app.spUtils.putString("SETTING_LOGIN_TIME", main.get().getString(R.string.fifteen_minute_exit));
        // the home key, 16 minutes away (the time it noted moved back), then back on the main screen
        main.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop();
        // 16 minutes exceeds the 15 set above.
        ForegroundTimeoutMonitor.getInstance().lastBackgroundTime -= Duration.ofMinutes(16).toMillis();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        SDXFragmentDialog prompt = StandInSession.fragment(main.get().getSupportFragmentManager(), SDXFragmentDialog.class);
        assertNotNull("no prompt on the main screen", prompt);
        assertTrue(((TextView) prompt.getView().findViewById(R.id.sdx_dialog_content)).getText().toString()
                .contains("切换到后台的时间超过15分钟"));
        ((ViewGroup) prompt.getView().findViewById(R.id.sdx_dialog_buttons)).getChildAt(0).performClick();
        // The prompt's first button ends the trade login.
        assertFalse(app.isTradeLogin);
    }
}
