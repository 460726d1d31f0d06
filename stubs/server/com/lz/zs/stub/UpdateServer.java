// Stand-in for the brokers' download server of the app's new version: a loopback HTTP endpoint that
// serves the package the data file's [update] names (version, file name, size in bytes) at
// /download/<file name>. The quote login tells an older client this version and URL.
package com.lz.zs.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class UpdateServer {
    /** the version offered, compared with the one the client sends at the quote login */
    final String version;
    private final String file;
    private final int size;
    private final HttpServer server;

    UpdateServer(StandInData data) throws IOException {
        String[] u = data.section("update").get(0);
        version = u[0];
        file = u[1];
        size = Integer.parseInt(u[2]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/download/" + file, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // Unlike a real download server, the body is just size zero bytes, so only its
                // length matches.
                out.write(new byte[size]);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/download/" + file;
    }

    void stop() {
        server.stop(0);
    }
}
