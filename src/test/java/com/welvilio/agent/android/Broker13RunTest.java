package com.welvilio.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lz.zs.R;
import com.lz.zs.stub.CollectorServer;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.SplashActivity;
import com.sellalia.common.basenew.SplashActivityNew;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.welvilio.activity.ActivityInfo;
import com.welvilio.activity.ActivityMonitor;
import com.welvilio.activity.ActivityTracer;
import com.welvilio.agent.android.webview.WelvilioJavaScriptBridge;
import com.welvilio.core.AgentConfig;
import com.welvilio.lifecycle.ActionRecorder;
import com.welvilio.net.format.NativeCrashJniUtil;
import com.welvilio.task.Scheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A broker-13 run from the launcher: the agent starts once with the AppKey of trade_server.ini, and
 * what the user does on the screens and the app's crashes reach the stand-in collector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Broker13RunTest.Broker13.class)
public class Broker13RunTest {

    /** The broker-13 build: qlmobile.cfg [login] qsdm=13. */
    @Implements(QlMobileApp.class)
    public static class Broker13 {
        @Implementation
        protected int getQSIDFromMIniFile() {
            // Takes the place of the broker id read from the ini file.
            return 13;
        }
    }

    private StandInServer server;
    private CollectorServer collector;
    private ActivityController<QLMainActivityNew> main;
    private int uploadsBefore;
    private int configsBefore;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        collector = server.collector();
        // Counted before the run, so only this test's uploads and config requests are looked at.
        uploadsBefore = collector.getUploads().size();
        configsBefore = collector.getConfigRequests().size();
        // QlMobileApp.init's crash handler would end the test JVM after the agent has reported a crash
        Thread.setDefaultUncaughtExceptionHandler(null);
        // the agent's FPS monitor asks for every frame: frames come as the test lets time pass
        ShadowChoreographer.setPaused(true);
        // the collector on the test's port, where a run takes the manifest's 17080
        AgentConfig.getInstance().setConfigUrl(collector.getConfigUrl());
        // the launcher, as AppStart.launch(), with the splash screen closing as the main screen opens
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The agent must be started and allowed to upload before the splash hands over.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Agent.getImpl() != null && Agent.getImpl().getConfigContext() != null
                        && Agent.getImpl().getConfigContext().isUploadEnabled();
            }
        });
        // Opens the screen the first splash started.
        final ActivityController<SplashActivityNew> splashNew =
                Robolectric.buildActivity(SplashActivityNew.class, shadowOf(splash).getNextStartedActivity()).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeked, not taken, so it can still be read when the main screen is built.
                return shadowOf(splashNew.get()).peekNextStartedActivity() != null;
            }
        });
        // The splash pauses, the main screen shows, then the splash stops, as on a device.
        splashNew.pause();
        main = Robolectric.buildActivity(QLMainActivityNew.class, shadowOf(splashNew.get()).getNextStartedActivity()).setup();
        splashNew.stop().destroy();
    }

    @After
    public void stop() {
        // the agent lives as long as the process; the next test's application starts it again
        ActionRecorder.stop();
        Scheduler.getInstance().stop();
        Agent.setImpl(null);
        AppStart.stop(server);
    }

    @Test
    public void theAgentStartsOnceWithTheAppKeyOfTradeServerIni() {
        List<JsonObject> requests = collector.getConfigRequests();
        // SplashActivity starts it three times, with one option each
        assertEquals(1, requests.size() - configsBefore);
        // The key sent with the one config request of this run.
        String token = requests.get(requests.size() - 1).getAsJsonObject("h").get("ai").getAsString();
        assertEquals(QlMobileApp.getInstance().getTradeConfigure().getString("login", "安信-博睿SDK正式AppKey", ""), token);
        // Keeps two empty keys from passing the check above.
        assertFalse(token.isEmpty());
    }

    @Test
    public void pagesVisitedReachTheCollectorWithTheirTimes() throws Exception {
        stay(1);
        // Menu entry 0 opens QQBDActivity, which open checks.
        ActivityController<?> quotes = open(menu(0), QQBDActivity.class);
        stay(2);
        back(quotes);
        stay(1);
        home();

        List<JsonObject> pages = new ArrayList<JsonObject>();
        // Four page records: the splash, then the main screen, the quotes screen and the main
        // screen again.
        for (JsonElement page : uploaded("ar", 4)) {
            pages.add(page.getAsJsonObject());
        }
        // The splash's record is taken off, so index 0 is the first main-screen visit.
        assertEquals(SplashActivityNew.class.getName(), pages.remove(0).get("an").getAsString());
        assertEquals(QLMainActivityNew.class.getName(), pages.get(0).get("an").getAsString());
        assertEquals(QQBDActivity.class.getName(), pages.get(1).get("an").getAsString());
        assertEquals(QLMainActivityNew.class.getName(), pages.get(2).get("an").getAsString());
        // on each page as long as the user stayed there, one after the other
        assertEquals(1000000, time(pages.get(0)), 100000);
        assertEquals(2000000, time(pages.get(1)), 100000);
        assertEquals(1000000, time(pages.get(2)), 100000);
        // A page starts no earlier than the one before it ended.
        assertTrue(pages.get(1).get("st").getAsLong() >= pages.get(0).get("et").getAsLong());
        assertTrue(pages.get(2).get("st").getAsLong() >= pages.get(1).get("et").getAsLong());
    }

    @Test
    public void aSlowMainScreenReportsItsWorstSecond() throws Exception {
        // the device draws a frame every 50 ms for three seconds
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        // 60 rounds of 50 ms make three seconds of frames.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        home();

        // Waits until the main screen's record has been uploaded.
        uploaded("ar", 2);
        JsonObject page = null;
        for (JsonObject d : records()) {
            // Takes only the first main-screen record.
            if (page == null && QLMainActivityNew.class.getName().equals(d.getAsJsonObject("ar").get("an").getAsString())) {
                page = d;
            }
        }
        JsonArray lags = page.getAsJsonObject("i").getAsJsonArray("lr");
        // The main screen has one lag entry.
        assertEquals(1, lags.size());
        // 60 frames a second less the late ones: each 50 ms frame is three periods of 16.6 ms, so
        // none is left, give or take the frame the second's edge cuts
        assertEquals(0, lags.get(0).getAsJsonObject().get("fc").getAsInt(), 3);
    }

    @Test
    public void aWebScreenGetsTheAgentsBridgeAndProbe() throws Exception {
        stay(1);
        // Menu entry 4 opens the notices web screen.
        ActivityController<?> notices = open(menu(4), ImportantNoticeActivity.class);
        stay(1);
        WebView page = notices.get().findViewById(R.id.webview);
        // the page's probe calls the bridge the agent added to the WebView
        WelvilioJavaScriptBridge bridge = (WelvilioJavaScriptBridge) shadowOf(page).getJavascriptInterface(WelvilioJavaScriptBridge.NAME);
        assertSame(WelvilioJavaScriptBridge.getInstance(), bridge);
        // The probe's script was run in the page.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("logView"));
        back(notices);
    }

    @Test
    public void aCrashReachesTheCollectorAndEndsTheAgent() throws Exception {
        Thread worker = new Thread(() -> {
            // Nothing in the thread catches this, so it reaches the default handler.
            throw new IllegalStateException("quote feed closed");
        }, "quote-worker");
        worker.start();
        // The crash is over before the collector is asked.
        worker.join();
        JsonObject crash = uploaded("ci", 1).get(0).getAsJsonObject();
        assertEquals("IllegalStateException", crash.get("en").getAsString());
        assertTrue(crash.get("cb").getAsString().contains("quote feed closed"));
        assertEquals("quote-worker", crash.get("tn").getAsString());
        // until the next start
        waitFor(() -> !AgentConfig.getInstance().isReady());
    }

    @Test
    public void aNativeCrashReachesTheCollector() throws Exception {
        // A native crash is sent as a config request, so config requests are counted here.
        final int before = collector.getConfigRequests().size();
        // as the native crash library reports it
        new NativeCrashJniUtil().throwNativeCrash("SIGSEGV: segmentation violation\n#00 pc 0004a1f0 libquote.so");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return collector.getConfigRequests().size() > before;
            }
        });
        // The first request after the crash holds it.
        JsonObject crash = collector.getConfigRequests().get(before).getAsJsonObject("cr").getAsJsonArray("ci").get(0).getAsJsonObject();
        assertEquals("SIGSEGV: segmentation violation", crash.get("en").getAsString());
        assertTrue(crash.get("ed").getAsString().contains("libquote.so"));
    }

    /** The intent the main screen's menu entry at the position starts. */
    private Intent menu(int position) {
        GridView menu = main.get().findViewById(R.id.gv_menu);
        // Position and id take the same value.
        menu.performItemClick(null, position, position);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** The screen comes over the main screen: the main screen pauses, the screen shows, the main screen stops. */
    private ActivityController<?> open(Intent intent, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The main screen pauses before the new screen is set up and stops after, as on a device.
        main.pause();
        ActivityController<?> controller = Robolectric.buildActivity(screen, intent).setup();
        main.stop();
        return controller;
    }

    /** Back from the screen to the main screen. */
    private void back(ActivityController<?> screen) {
        screen.pause();
        // The main screen restarts and resumes before the other screen stops and is destroyed.
        main.restart().resume();
        screen.stop().destroy();
    }

    /** The user leaves the app; the upload cycle passes. */
    private void home() throws Exception {
        // Leaving the app pauses and then stops the main screen.
        main.pause().stop();
        // the agent ends the page on its own thread: an upload before that takes the page as still open
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ActivityInfo page = ActivityMonitor.getInstance().getActivityInfo();
                // Done once the page has ended for the main screen and no elapsed time is running.
                return ActivityTracer.getElapsedTime() == 0 && page.endTimeUs != 0
                        && QLMainActivityNew.class.getName().equals(page.activityName);
            }
        });
        // 61 seconds lets the upload cycle pass.
        stay(61);
    }

    private static void stay(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static long time(JsonObject page) {
        return page.get("et").getAsLong() - page.get("st").getAsLong();
    }

    /** As AppStart.idleUntil, with time passing on the main looper: one frame each round. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 16 ms is about one frame at 60 frames a second.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // The real-time pause lets the agent's own threads run.
            Thread.sleep(20);
        }
    }

    /** The upload records (udr.d[]) the collector has. */
    private List<JsonObject> records() {
        List<JsonObject> records = new ArrayList<JsonObject>();
        List<JsonObject> uploads = collector.getUploads();
        // Only uploads that came after those counted at the start.
        for (JsonObject upload : uploads.subList(uploadsBefore, uploads.size())) {
            for (JsonElement d : upload.getAsJsonObject("udr").getAsJsonArray("d")) {
                records.add(d.getAsJsonObject());
            }
        }
        return records;
    }

    /** The values under udr.d[].key, lists taken apart, once there are at least count of them. */
    private List<JsonElement> uploaded(final String key, final int count) throws Exception {
        final List<JsonElement> found = new ArrayList<JsonElement>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rebuilt from all records each round, so nothing is counted twice.
                found.clear();
                for (JsonObject d : records()) {
                    JsonElement value = d.get(key);
                    if (value != null && value.isJsonArray()) {
                        // Arrays are taken apart into their elements.
                        value.getAsJsonArray().forEach(found::add);
                    } else if (value != null && !value.isJsonNull()) {
                        found.add(value);
                    }
                }
                // At least count, because more may have come.
                return found.size() >= count;
            }
        });
        return found;
    }
}
