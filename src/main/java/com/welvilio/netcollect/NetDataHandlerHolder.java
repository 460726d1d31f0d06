package com.welvilio.netcollect;

/**
 * Holds the single NetDataHandler, created when this holder class is first used.
 */
final class NetDataHandlerHolder {
    /**
     * The JVM creates this once, and thread-safely, when the holder is first touched.
     */
    static final NetDataHandler instance = new NetDataHandler();
}
