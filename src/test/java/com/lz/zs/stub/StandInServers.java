package com.lz.zs.stub;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * Starts the stand-in servers for tests of other packages: free loopback ports, the seed data file,
 * a fixed walk.
 */
public final class StandInServers {

    private StandInServers() {
    }

    public static StandInServer start() throws IOException {
        return StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                42, 3000, System::currentTimeMillis);
    }
}
