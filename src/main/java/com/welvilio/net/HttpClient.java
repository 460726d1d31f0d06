package com.welvilio.net;

import com.welvilio.agent.android.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain GET, for the address the config server sends to look up the device's public IP.
 */
public final class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public HttpResult request(String address) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Ten seconds each to connect and to read, so a stalled server cannot hold the caller much
        // longer.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream in = null;
        try {
            int code = connection.getResponseCode();
            in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            // The result carries the status also for error codes; callers must check it.
            return new HttpResult(code, body.toByteArray());
        } finally {
            // The stream is closed and the connection released also when reading throws.
            FileUtil.closeQuietly(in);
            connection.disconnect();
        }
    }
}
