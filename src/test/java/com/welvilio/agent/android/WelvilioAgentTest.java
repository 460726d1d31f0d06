package com.welvilio.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lz.zs.stub.CollectorServer;
import com.welvilio.cache.DataReporter;
import com.welvilio.core.AgentConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The agent as SplashActivity starts it: its config comes from the stand-in collector, and a
 * custom event and a crash reach the collector in the upload format (udr.d[].s and udr.d[].ci).
 */
@RunWith(RobolectricTestRunner.class)
public class WelvilioAgentTest {
    private CollectorServer collector;

    @Before
    public void startCollector() throws Exception {
        // an earlier test's app may have left its exiting crash handler as the process default
        Thread.setDefaultUncaughtExceptionHandler(null);
        collector = new CollectorServer(0).start();
        // the agent's FPS monitor asks for every frame: frames come as the test lets time pass
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopAll() {
        if (Agent.getImpl() != null) {
            Agent.getImpl().release();
        }
        // the FPS monitor's stop runs on the main looper
        ShadowLooper.idleMainLooper();
        collector.stop();
    }

    @Test
    public void startsOnceTakesItsConfigAndUploadsAnEventAndACrash() throws Exception {
        Map<String, String> ini = readIni("trade_server.ini");
        String token = ini.get("安信-博睿SDK正式AppKey");
        Application app = RuntimeEnvironment.getApplication();
        AgentConfig.getInstance().setConfigUrl(collector.getConfigUrl());
        // SplashActivity.onCreate
        if (Integer.parseInt(ini.get("QsId")) == 13) {
            Welvilio.withApplicationToken(token)
                    .start(app);
            Welvilio.withApplicationToken(token)
                    .withCrashReportingEnabled(true)
                    .start(app);
            Welvilio.withApplicationToken(token)
                    .withJsBridgeEnable(true)
                    .start(app);
        }

        waitFor(() -> Agent.getImpl().getConfigContext() != null && Agent.getImpl().getConfigContext().isUploadEnabled());
        assertEquals(1, collector.getConfigRequests().size());
        JsonObject configRequest = collector.getConfigRequests().get(0);
        assertEquals(token, configRequest.getAsJsonObject("h").get("ai").getAsString());
        assertTrue(configRequest.getAsJsonObject("cr").has("ds"));
        assertEquals(collector.getUploadUrl(), AgentConfig.getInstance().getUploadUrl());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", "880001");
        params.put("amount", 3);
        DataReporter.recordEvent("order", "下单", params);
        // the server's upload cycle passes
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        JsonObject event = waitForUploaded("s");
        assertEquals("order", event.get("i").getAsString());
        assertEquals("下单", event.get("n").getAsString());
        assertTrue(event.get("p").getAsString().contains("\"account\":\"880001\""));

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("quote feed closed");
            }
        }, "quote-worker");
        worker.start();
        worker.join();
        JsonObject crash = waitForUploaded("ci");
        assertEquals("IllegalStateException", crash.get("en").getAsString());
        assertTrue(crash.get("cb").getAsString().contains("quote feed closed"));
        assertTrue(crash.get("ed").getAsString().contains("at "));
        assertEquals("quote-worker", crash.get("tn").getAsString());
        // the crash ends the agent until the next start
        waitFor(() -> !AgentConfig.getInstance().isReady());
        assertEquals(1, collector.getConfigRequests().size());
    }

    /** The first upload item under udr.d[].key (an object, or the first element of a list). */
    private JsonObject waitForUploaded(final String key) throws InterruptedException {
        final JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            List<JsonObject> uploads = collector.getUploads();
            for (JsonObject upload : uploads) {
                for (JsonElement d : upload.getAsJsonObject("udr").getAsJsonArray("d")) {
                    JsonElement value = d.getAsJsonObject().get(key);
                    if (value != null && value.isJsonObject()) {
                        found[0] = value.getAsJsonObject();
                    } else if (value != null && value.isJsonArray() && value.getAsJsonArray().size() > 0) {
                        found[0] = value.getAsJsonArray().get(0).getAsJsonObject();
                    }
                }
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse("timed out", true);
    }

    private static Map<String, String> readIni(String name) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(WelvilioAgentTest.class.getResourceAsStream(name), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        reader.close();
        return values;
    }
}
