package com.welvilio.lifecycle;

/**
 * Told when the activity path is flushed and when the recorder stops.
 */
public interface ActivityCallback {
    /**
     * Called by ActionRecorder.stop just before the listener is dropped.
     */
    void onCollectorStopped();

    void clearActivityNames();
}
