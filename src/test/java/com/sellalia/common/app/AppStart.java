package com.sellalia.common.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.livedata.bus.ChannelRegistry;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.sellalia.common.basenew.SplashActivityNew;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.utils.SpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests: the stand-in servers on free ports, and the start from the launcher as the user sees
 * it (SplashActivity, then SplashActivityNew with the attestation and quote logins).
 */
public final class AppStart {

    private AppStart() {
    }

    /** The shared stand-ins; the saved attestation list (read again by QlMobileApp.init) points at them. */
    public static StandInServer servers() throws Exception {
        StandInServer server = StandInServers.get();
        Application app = RuntimeEnvironment.getApplication();
        // the storage permission the first screen asks for is granted, as by the user
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SpUtils.getInstance(app).putList(Arrays.asList("127.0.0.1:" + server.attestationPort() + "|认证服务器|1"),
                "addr_attestation");
        // QqbApplication subscribes a dispatcher for each test's application on the bus that
        // Robolectric keeps from test to test: the bus starts empty with exactly one
        Field channels = ChannelRegistry.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((Map<?, ?>) channels.get(ChannelRegistry.get())).clear();
        MessageDispatcher.init(app);
        // the old bus gave this test's application the last test's last event: a dropped trade
        // link made a reconnect task that keeps the server list saved then
        QqReconnectTask.getInstance().stop();
        GpReconnectTask.getInstance().stop();
        QlMobileApp state = QlMobileApp.getInstance();
        state.init(app);
        // a broker chosen by an earlier test would switch the trade config to its own file
        state.mBrokersInfo = null;
        state.resetConfigurationFile();
        return server;
    }

    /**
     * Clears the JVM-wide crash handler that QlMobileApp.init may have set and ends the notice
     * service's save worker, which the service's delayed stop message would end; the shared
     * stand-ins stay up.
     */
    public static void stop(StandInServer server) {
        Thread.setDefaultUncaughtExceptionHandler(null);
        NoticeManager.getInstance(RuntimeEnvironment.getApplication()).pauseWorker();
    }

    /** The screen the last launch() opened over the next one (the update the quote login offers), or null. */
    public static Intent offered;

    /** Runs the launcher and the new splash screen until it opens the next screen; returns that intent. */
    public static Intent launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        final SplashActivityNew splashNew = Robolectric.buildActivity(SplashActivityNew.class, next).setup().get();
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(splashNew).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // the started screens come off last first: a screen opened over the next one (the update
        // the quote login offers) comes before it, and is taken off here
        Intent under = shadowOf(splashNew).getNextStartedActivity();
        offered = under == null ? null : started[0];
        return under == null ? started[0] : under;
    }

    /** Runs the main looper while the network threads answer, until the condition holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
