/*
 * Raw crash entry read back from preferences: the key, the Base64-decoded gzip bytes and the save
 * time in milliseconds.
 */
package com.welvilio.cache;

class CrashRecord {
    public CrashRecord(CrashStore crashStore, String key, byte[] uncompressed, long time) {
        crashId = key;
        data = uncompressed;
        savedTime = time;
    }

    String crashId;
    byte[] data;
    long savedTime;
}
