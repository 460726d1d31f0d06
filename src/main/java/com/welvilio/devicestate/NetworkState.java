package com.welvilio.devicestate;

/**
 * Whether the network is good enough for a timed upload.
 */
public final class NetworkState {
    /** signal values from 1000 up stand for a weak Wi-Fi signal or a slow ping */
    private static final int WEAK_SIGNAL = 1000;

    private NetworkState() {
    }

    public static boolean isNetworkGood() {
        // An unavailable network is never good, whatever the ping; a ping average of 999 still
        // counts as good.
        return DeviceMonitor.isNetworkAvailable() && DeviceMonitor.getPingAverage() < WEAK_SIGNAL;
    }
}
