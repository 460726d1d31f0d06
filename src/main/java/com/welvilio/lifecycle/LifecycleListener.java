package com.welvilio.lifecycle;

/**
 * Told when the app's first activity starts and its last one stops.
 */
public interface LifecycleListener {
    /**
     * Called right after applicationForegrounded for a listener implementing both.
     */
    void onStart();

    void onStop();
}
