package com.welvilio.net.format;

import android.content.Context;

import com.welvilio.logging.LogManager;

/**
 * Java side of the agent's network hook library. The library hooks the process's DNS and socket
 * calls and hands each event to NetCollector.collectDnsEvent / collectSocketEvent. Without the
 * library every native call throws UnsatisfiedLinkError, which the collector treats as a failed
 * hook start.
 */
public class NetJniUtil {
    static {
        // A failed load is only logged, so the class still initializes; the native calls then fail
        // when called.
        try {
            System.loadLibrary("317844B0CDB0A832");
        } catch (Throwable t) {
            LogManager.getDelegate().info("net hook library not loaded");
        }
    }

    /** ";"-joined ip:port of the agent's own servers, whose traffic the hook leaves out; read by the library */
    private final String config;

    public NetJniUtil(String config) {
        this.config = config;
    }

    /** Installs the hooks; mode 2 captures DNS and sockets. 0 means installed. */
    public native int DB559E062E10D35448AC161EE6542097(Context context, int mode);

    /** Stops capturing. */
    public native void A73B6E14A665E8A0757D352AB7D5CD06();

    public native void clearDnsMsg();

    public native void clearSocketMsg();

    public native String getSoVersion();

    /** The CNAME chain the library saw for host, "#"-separated, the first field being the host. */
    public native String getDNSCNAME(String host);
}
