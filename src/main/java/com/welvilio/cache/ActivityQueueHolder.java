/*
 * Holds the single ActivityQueue, created when this class is first initialized, through the
 * package-private byte constructor.
 */
package com.welvilio.cache;

final class ActivityQueueHolder {

    private static final ActivityQueue instance = new ActivityQueue((byte) 0);

    public static ActivityQueue getInstance() {
        return instance;
    }
}
