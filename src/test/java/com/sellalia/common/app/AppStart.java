package com.sellalia.common.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.livedata.bus.ChannelRegistry;
import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.sellalia.common.basenew.SplashActivityNew;
import com.sellalia.common.bean.CodeMessage;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.SpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.feng.skin.manager.loader.SkinManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests: the stand-in servers on free ports, and the start from the launcher as the user sees
 * it (SplashActivity, then SplashActivityNew with the attestation and quote logins).
 */
public final class AppStart {

    /** the screens open() opened, closed by stop and StandInSession.stop */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private AppStart() {
    }

    /** The shared stand-ins; the saved attestation list (read again by QlMobileApp.init) points at them. */
    public static StandInServer servers() throws Exception {
        StandInServer server = StandInServers.get();
        Application app = RuntimeEnvironment.getApplication();
        // the storage permission the first screen asks for is granted, as by the user
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This must come before state.init below, which reads the saved list again. The entry
        // takes the form host:port|name|1.
        SpUtils.getInstance(app).putList(Arrays.asList("127.0.0.1:" + server.attestationPort() + "|认证服务器|1"),
                "addr_attestation");
        oneDispatcher();
        // the old bus gave this test's application the last test's last event: a dropped trade
        // link made a reconnect task that keeps the server list saved then
        QqReconnectTask.getInstance().stop();
        // Both reconnect tasks are process-wide instances, stopped for the same reason.
        GpReconnectTask.getInstance().stop();
        QlMobileApp state = QlMobileApp.getInstance();
        state.init(app);
        // a broker chosen by an earlier test would switch the trade config to its own file
        state.mBrokersInfo = null;
        // This must follow clearing mBrokersInfo, or the earlier broker's file would be chosen
        // again.
        state.resetConfigurationFile();
        return server;
    }

    /**
     * QqbApplication subscribes a message dispatcher for each test's application on the bus that
     * Robolectric keeps from test to test: the bus starts empty with exactly one.
     */
    public static void oneDispatcher() {
        try {
            // This is the registry's private map. If that field is renamed, every test fails here
            // with an AssertionError.
            Field channels = ChannelRegistry.class.getDeclaredField("channels");
            channels.setAccessible(true);
            ((Map<?, ?>) channels.get(ChannelRegistry.get())).clear();
        } catch (ReflectiveOperationException e) {
            // Wrapped so that callers need not declare the reflective exceptions.
            throw new AssertionError(e);
        }
        // This runs after the clear, so the bus holds this application's dispatcher alone.
        MessageDispatcher.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Clears the JVM-wide crash handler that QlMobileApp.init may have set and ends the notice
     * service's save worker, which the service's delayed stop message would end; the shared
     * stand-ins stay up.
     */
    public static void stop(StandInServer server) {
        close();
        // Null puts back the JVM's default. A handler left by one test's application would
        // otherwise see the next test's uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        NoticeManager.getInstance(RuntimeEnvironment.getApplication()).pauseWorker();
    }

    /** The screen the last launch() opened over the next one (the update the quote login offers), or null. */
    public static Intent offered;

    /** Runs the launcher and the new splash screen until it opens the next screen; returns that intent. */
    public static Intent launch() throws Exception {
        // create() is enough: SplashActivity has started the next screen and is finishing by the
        // end of onCreate.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        final SplashActivityNew splashNew = Robolectric.buildActivity(SplashActivityNew.class, next).setup().get();
        final Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled. A null poll takes nothing
        // off.
        idleUntil(() -> (started[0] = shadowOf(splashNew).getNextStartedActivity()) != null);
        // the started screens come off last first: a screen opened over the next one (the update
        // the quote login offers) comes before it, and is taken off here
        Intent under = shadowOf(splashNew).getNextStartedActivity();
        // This is set only when two screens were started. A single start leaves it null.
        offered = under == null ? null : started[0];
        return under == null ? started[0] : under;
    }

    /** Runs the main looper while the network threads answer, until the condition holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s from the first check. A condition that already holds returns
        // without running the looper at all.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // This runs whatever the network threads have posted to the main thread so far.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the network threads time to answer between idles.
            Thread.sleep(20);
        }
    }

    /** The app's state as its start reads it (QlMobileApp.init, qlmobile.cfg, the skin), without servers. */
    public static QlMobileApp app() {
        Application context = RuntimeEnvironment.getApplication();
        QlMobileApp app = QlMobileApp.getInstance();
        app.init(context);
        app.initQlmobileCfg();
        SkinManager.getInstance().init(context);
        SkinManager.getInstance().load();
        return app;
    }

    /** servers() and launch(): the app started against the shared stand-ins. */
    public static StandInServer launched() throws Exception {
        StandInServer server = servers();
        launch();
        return server;
    }

    /** Opens the screen (setup()); stop closes it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Added at the front, so close() walks from the newest screen to the oldest.
        screens.add(0, screen);
        return screen.get();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /** Closes the screens that open() opened, the last first. */
    public static void close() {
        for (ActivityController<?> screen : screens) {
            // open() leaves each screen resumed, so pause, stop and destroy apply in that order to
            // every one.
            screen.pause().stop().destroy();
        }
        // Cleared so that a second close() destroys nothing twice.
        screens.clear();
    }

    /** Lets the main screen's own start-up requests, which share the quote link's one reply handler, finish (1.5 s). */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        // The condition holds only on time, so this always runs the looper for about 1.5 s.
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Launches to the main screen, once it has named the T-menu's underlyings from their quotes. */
    public static QLMainActivityNew main() throws Exception {
        QLMainActivityNew main = open(QLMainActivityNew.class, launch());
        QlMobileApp app = QlMobileApp.getInstance();
        // isEmpty is checked first, so get(0) cannot throw while the menu is still empty.
        idleUntil(() -> !app.mTMenu.items.isEmpty() && app.mTMenu.items.get(0).name != null);
        return main;
    }

    /** Taps the home grid's entry of that label, on whichever page it is; returns the screen it opens. */
    public static Intent tapHomeEntry(Activity main, String label) {
        ViewGroup pages = main.findViewById(R.id.view_menu).findViewById(R.id.viewPager);
        for (int p = 0; p < pages.getChildCount(); p++) {
            GridView grid = pages.getChildAt(p).findViewById(R.id.gv_menu);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // There is no break: a label found on several pages is tapped each time. A label
                // found nowhere taps nothing.
                if (label.equals(((CodeMessage) grid.getAdapter().getItem(i)).message)) {
                    // The position is passed as the item id too.
                    grid.performItemClick(null, i, i);
                }
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Types the account and password into the login screen and taps 登录. */
    public static <T extends Activity> T login(T screen, String account, String password) {
        ((EditText) screen.findViewById(R.id.et_user)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        screen.findViewById(R.id.btn_login_trade).performClick();
        return screen;
    }

    /** The contract's page (SubMainActivity, sub_index) as a list opens it, the contract saved as hyinfo. */
    public static SubMainActivity contractPage(String hyinfo, int page) {
        // Saved before open() runs the page's setup.
        QlMobileApp.getInstance().spUtils.putString("hyinfo", hyinfo);
        return open(SubMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("sub_index", page));
    }
}
