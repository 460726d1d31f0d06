package com.welvilio.agent.android.util;

/**
 * Work handed to a TimedExecutor.
 */
public interface TimedTask {
    /**
     * What this returns, or null on failure or timeout, is what execute gives back.
     */
    Object run();
}
