/*
 * Holds the single SessionQueue, built once at class initialization through the byte constructor.
 */
package com.welvilio.cache;

final class SessionQueueHolder {

    private static final SessionQueue instance = new SessionQueue((byte) 0);

    public static SessionQueue getInstance() {
        return instance;
    }
}
