// Stand-in for the brokers' web servers: the pages the app opens in its web views (risk levels,
// to-do items, the carousel and learning pages) served as plain files from a folder, on the collector's port.
package com.lz.zs.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** GET /a/b.html answers the file a/b.html of the folder (the query is left aside), or 404. */
final class StaticPages implements HttpHandler {
    /** the pages' folder, from the project's root */
    static final String DEFAULT_FOLDER = "stubs/server/pages";

    private final Path folder;

    StaticPages(String folder) {
        this.folder = Paths.get(folder).toAbsolutePath().normalize();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".html") ? "text/html;charset=UTF-8" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        } finally {
            exchange.close();
        }
    }
}
