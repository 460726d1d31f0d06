package com.welvilio.core;

/**
 * Life of the agent core: created, running, or released after a failure or a crash.
 */
public enum AgentState {
    /**
     * Only moves forward: release() returns at once when the state is already RELEASED.
     */
    CREATED, STARTED, RELEASED
}
