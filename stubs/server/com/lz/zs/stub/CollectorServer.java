// Stand-in for the monitoring agent's collector (the vendor's config and upload servers).
// A loopback HTTP endpoint: it answers the agent's config requests from its own settings and keeps
// every config request and upload it receives.
package com.lz.zs.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * POST /config/ takes an SDKRequestBean with "h" (header) and "cr" (config request) and answers
 * {"di": device id, "cr": ConfigResponseBean}; POST /upload/ takes one with "udr" (upload data)
 * and answers {"ur": {"rc": 19, "nt": true}}. Bodies may be gzip'ed, as the "Br-Content-Encoding:
 * gzip" header says; answers are gzip'ed when the request carries "Br-Accept-Encoding: gzip".
 */
public final class CollectorServer {
    /** upload answer code the agent counts as success */
    private static final int UPLOAD_OK = 19;

    private final HttpServer server;
    private final List<JsonObject> configRequests = new ArrayList<JsonObject>();
    private final List<JsonObject> uploads = new ArrayList<JsonObject>();

    /**
     * the modules the agent is told to run ("fc"): every one it has a library for here; without
     * the native library Net and ANR stay off
     */
    private final String[] modules = { "Crash", "Activity", "ActionActivity", "Session", "Interact", "Lag", "Webview" };
    /** seconds between uploads ("rcy") */
    private final int[] uploadCycles = { 60 };
    /** seconds until the agent asks for its config again ("nc"); 0 asks only at start */
    private final int nextConfigCycle = 0;
    /** steps kept before a crash ("ess") */
    private final int crashTrailThreshold = 10;
    /** hours a stored crash is kept ("ckt") */
    private final int crashKeepHours = 72;
    private final boolean needTrace = true;
    private final String statMainId = UUID.randomUUID().toString();

    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config/", exchange -> handle(exchange, true));
        server.createContext("/upload/", exchange -> handle(exchange, false));
        // the web pages the app opens (StaticPages)
        server.createContext("/", new StaticPages(StaticPages.DEFAULT_FOLDER));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public CollectorServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getConfigUrl() {
        return "http://127.0.0.1:" + getPort() + "/config/";
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + getPort() + "/upload/";
    }

    public synchronized List<JsonObject> getConfigRequests() {
        return new ArrayList<JsonObject>(configRequests);
    }

    public synchronized List<JsonObject> getUploads() {
        return new ArrayList<JsonObject>(uploads);
    }

    private void handle(HttpExchange exchange, boolean config) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Br-Content-Encoding"))) {
                body = gunzip(body);
            }
            JsonObject request = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
            JsonObject answer = config ? answerConfig(request) : answerUpload(request);
            byte[] out = answer.toString().getBytes("UTF-8");
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Br-Accept-Encoding"))) {
                out = gzip(out);
                exchange.getResponseHeaders().set("Br-Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private JsonObject answerConfig(JsonObject request) {
        synchronized (this) {
            configRequests.add(request);
        }
        String deviceId = "";
        JsonObject header = request.has("h") ? request.getAsJsonObject("h") : null;
        if (header != null && header.has("di") && header.getAsJsonObject("di").has("di")) {
            deviceId = header.getAsJsonObject("di").get("di").getAsString();
        }
        JsonObject cr = new JsonObject();
        boolean known = header != null && header.has("ai") && header.get("ai").getAsString().length() > 0;
        // 7: the app does not exist, for a request without an application token
        cr.addProperty("rc", known ? 0 : 7);
        cr.addProperty("nt", known && needTrace);
        cr.addProperty("si", statMainId);
        cr.addProperty("mt", System.currentTimeMillis());
        cr.addProperty("ra", getUploadUrl());
        JsonArray cycles = new JsonArray();
        for (int c : uploadCycles) {
            cycles.add(c);
        }
        cr.add("rcy", cycles);
        cr.addProperty("di", 0x7F000001L);
        cr.addProperty("pa", "127.0.0.1:" + getPort());
        cr.addProperty("dk", UUID.nameUUIDFromBytes(deviceId.getBytes()).toString());
        cr.addProperty("ess", crashTrailThreshold);
        cr.addProperty("nc", nextConfigCycle);
        cr.addProperty("ndm", false);
        cr.addProperty("ckt", crashKeepHours);
        JsonArray fc = new JsonArray();
        for (String m : modules) {
            fc.add(m);
        }
        cr.add("fc", fc);
        JsonObject answer = new JsonObject();
        answer.addProperty("di", deviceId);
        answer.add("cr", cr);
        return answer;
    }

    private JsonObject answerUpload(JsonObject request) {
        synchronized (this) {
            uploads.add(request);
        }
        JsonObject ur = new JsonObject();
        ur.addProperty("rc", UPLOAD_OK);
        ur.addProperty("nt", needTrace);
        JsonObject answer = new JsonObject();
        answer.add("ur", ur);
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /** For a run: java com.lz.zs.stub.CollectorServer [port], 17080 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 17080;
        CollectorServer server = new CollectorServer(port).start();
        System.out.println("collector on " + server.getConfigUrl() + " and " + server.getUploadUrl());
    }
}
