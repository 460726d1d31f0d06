package com.welvilio.hpack;

/**
 * SETTINGS of one HTTP/2 connection. Values a SETTINGS frame announces stay pending until the
 * peer acknowledges them.
 */
public final class Http2Settings {
    /**
     * Defaults are the initial values of RFC 7540, with Integer.MAX_VALUE standing for unlimited.
     */
    public int headerTableSize = 4096;
    public int enablePush = 1;
    public int maxConcurrentStreams = Integer.MAX_VALUE;
    public int initialWindowSize = 65535;
    public int maxFrameSize = 16384;
    public int maxHeaderListSize = Integer.MAX_VALUE;

    /**
     * Pending values start equal to the current ones.
     */
    public int pendingHeaderTableSize = 4096;
    public int pendingEnablePush = 1;
    public int pendingMaxConcurrentStreams = Integer.MAX_VALUE;
    public int pendingInitialWindowSize = 65535;
}
