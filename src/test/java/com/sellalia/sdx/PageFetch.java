package com.sellalia.sdx;

import com.lz.zs.stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** For tests: a web page the app opens, fetched from the stand-ins, whose pages are on the collector's port. */
public final class PageFetch {

    private PageFetch() {
    }

    /** the page's text; the app's address names port 17080, the test's stand-ins have their own */
    public static String text(String url, StandInServer server) throws IOException {
        URL at = new URL(url.replace(":" + StandInServer.COLLECTOR + "/", ":" + server.collector().getPort() + "/"));
        HttpURLConnection c = (HttpURLConnection) at.openConnection();
        if (c.getResponseCode() != 200) {
            return "";
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
