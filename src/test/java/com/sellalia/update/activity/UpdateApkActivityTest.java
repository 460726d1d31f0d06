package com.sellalia.update.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Downloading an update: the APK is saved under its URL's name and the install button appears. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateApkActivityTest {

    private static final int SIZE = 200_000;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/qqb.apk", exchange -> {
            // The screen starts the download before it registers for the progress of the URL,
            // as a remote server's latency would allow.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsTheApkAndOffersToInstallIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/qqb.apk";
        Intent intent = new Intent(app, UpdateApkActivity.class).putExtra("download_apk_url", url);
        UpdateApkActivity activity = Robolectric.buildActivity(UpdateApkActivity.class, intent).setup().get();

        TextView update = activity.findViewById(R.id.tv_update);
        long end = System.currentTimeMillis() + 10_000;
        while (update.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "qqb.apk");
        end = System.currentTimeMillis() + 5_000;
        while (apk.length() < SIZE && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(apk.exists());
        assertEquals(SIZE, apk.length());
    }
}
