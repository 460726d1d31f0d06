package com.welvilio.core;

/**
 * Holds the AgentConfig singleton, created when this holder class is first used.
 */
final class AgentConfigHolder {
    /**
     * Java class initialization is thread-safe, so the instance is created exactly once.
     */
    static final AgentConfig instance = new AgentConfig((byte) 0);
}
