package com.welvilio.lifecycle;

/**
 * Told when the app comes to the foreground and goes to the background.
 */
public interface ForegroundListener {
    /**
     * Called on each switch, from activity starts and stops or from recorded actions.
     */
    void applicationForegrounded();

    void applicationBackgrounded();
}
