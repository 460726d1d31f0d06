package com.lz.zs.stub;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.lang.reflect.Field;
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
        // Runs on every call, even when the server already exists, so each test gets its own bus.
        freshEventBus();
        if (server == null) {
            // Captured once, outside the lambda, so every call to the clock returns this instant.
            final long now = System.currentTimeMillis();
            server = StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                    42, 3000, () -> now);
        }
        return server;
    }

    /**
     * Each test starts with a new default EventBus: Robolectric empties the main looper between
     * tests, and a dropped message leaves the bus's main-thread poster waiting for it, after which
     * it delivers nothing to the presenters (BasePresenter subscribes on the main thread).
     */
    private static void freshEventBus() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // The field is static, hence the null target. EventBus.getDefault() then builds a new
            // instance.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so that every test using the servers fails at once.
            throw new IllegalStateException(e);
        }
    }
}
