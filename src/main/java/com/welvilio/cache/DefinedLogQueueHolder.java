/*
 * Holds the single DefinedLogQueue, built once at class initialization through the byte
 * constructor.
 */
package com.welvilio.cache;

final class DefinedLogQueueHolder {
    private static final DefinedLogQueue instance = new DefinedLogQueue((byte) 0);

    public static DefinedLogQueue getInstance() {
        return instance;
    }
}
