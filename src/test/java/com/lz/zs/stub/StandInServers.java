package com.lz.zs.stub;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The stand-in servers for tests of other packages: one instance for the test JVM, on free loopback
 * ports with the seed data. It is never stopped, because the app keeps its links across tests and
 * would reconnect without pause to a server that went away. Its clock stands still, so that a
 * quote a test reads is the price its order meets.
 */
public final class StandInServers {

    private static StandInServer server;

    private StandInServers() {
    }

    public static synchronized StandInServer get() throws IOException {
        if (server == null) {
            final long now = System.currentTimeMillis();
            server = StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                    42, 3000, () -> now);
        }
        return server;
    }
}
