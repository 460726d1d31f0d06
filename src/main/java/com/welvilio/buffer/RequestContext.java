package com.welvilio.buffer;

/**
 * Snapshot of the network when a request or record was captured.
 */
public final class RequestContext {
    private final int netType;
    private final String networkStandard;
    private final int signal;
    private final String accessMode;

    /**
     * All four values are fixed at construction. The strings are stored as given, including null.
     */
    public RequestContext(int netType, String networkStandard, int signal, String accessMode) {
        this.netType = netType;
        this.networkStandard = networkStandard;
        this.signal = signal;
        this.accessMode = accessMode;
    }

    public int getNetType() {
        return netType;
    }

    public String getNetworkStandard() {
        return networkStandard;
    }

    public int getSignal() {
        return signal;
    }

    public String getAccessMode() {
        return accessMode;
    }
}
