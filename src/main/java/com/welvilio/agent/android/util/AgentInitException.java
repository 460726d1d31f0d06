package com.welvilio.agent.android.util;

/**
 * The agent could not set up one of its parts.
 */
public class AgentInitException extends Exception {
    /**
     * Checked, so callers must handle a part that failed to set up.
     */
    public AgentInitException(String message) {
        super(message);
    }
}
