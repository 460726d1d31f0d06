/*
 * Holds the single CrashStore, created on first use of this class via the byte constructor;
 * CrashStore.getInstance delegates here.
 */
package com.welvilio.cache;

final class CrashStoreHolder {

    private static final CrashStore instance = new CrashStore((byte) 0);

    public static CrashStore getInstance() {
        return instance;
    }
}
