package com.welvilio.agent.android;

import com.welvilio.core.AgentImpl;

/**
 * Holds the running agent core; null until Welvilio starts it.
 */
public final class Agent {
    private static final String AGENT_VERSION = "3.4.0";
    private static final String CLASS_REWRITER_VERSION = "3.4.0";
    /**
     * volatile, so a value set under Welvilio's lock is seen by readers that do not take the lock.
     */
    private static volatile AgentImpl impl;

    private Agent() {
    }

    public static AgentImpl getImpl() {
        // Callers must allow for null until start has created the agent.
        return impl;
    }

    /**
     * Package-private, so only code in this package can install the agent.
     */
    static void setImpl(AgentImpl agentImpl) {
        impl = agentImpl;
    }

    public static String getAgentVersion() {
        return AGENT_VERSION;
    }

    /**
     * Version of the build-time rewriter whose hooks (ActivityTracer, CrashTrail, InteractCollector,
     * OkHttpInstrumentation) this agent serves.
     */
    public static String getClassRewriterVersion() {
        return CLASS_REWRITER_VERSION;
    }
}
