/*
 * Holds the single ConfigHelper instance used as the custom-info queue, built once at class
 * initialization.
 */
package com.welvilio.cache;

final class InfoQueueHolder {

    private static final ConfigHelper instance = new ConfigHelper((byte) 0);

    public static ConfigHelper getInstance() {
        return instance;
    }
}
