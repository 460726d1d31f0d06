package com.welvilio.agent.android.util;

import com.welvilio.logging.LogManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP ping of the config's ping addresses ("ip:port", IPv6 as "[ip]:port"). The measuring is done
 * by the agent's native library when it is loaded; without it the same measure runs in Java: a
 * thread times TCP connects to each address, round after round, and keeps the average of the
 * last round.
 */
public final class NativeTcpPing {
    private static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("317844B0CDB0A832");
            // When loading fails, libraryLoaded stays false and every method takes the Java path.
            libraryLoaded = true;
        } catch (Throwable t) {
            // As for the crash library: the agent carries on without it.
            LogManager.getDelegate().info("tcp ping library not loaded, using java ping");
        }
    }

    private static final NativeTcpPing INSTANCE = new NativeTcpPing();

    private volatile Thread pingThread;
    /**
     * volatile because the ping thread writes these and any caller reads them. netAvailable is
     * true until the first round finishes.
     */
    private volatile int pingAverage = 0;
    private volatile boolean netAvailable = true;

    private NativeTcpPing() {
    }

    public static NativeTcpPing getInstance() {
        return INSTANCE;
    }

    /**
     * These must match the native library's exports. Renaming them or the class breaks the link,
     * and the error only shows when a method is called.
     */
    private native void nativeStartPing(String[] ips, int timeoutMs, int times, int intervalSec, int periodSec);

    private native void nativeStopPing();

    private native int nativeGetPingAverage();

    private native boolean nativeIsNetAvailable();

    /**
     * Pings every address times times per round, intervalSec apart, and starts a new round every
     * periodSec seconds. A running ping is replaced.
     */
    public synchronized void startPing(final String[] ips, final int timeoutMs, final int times, final int intervalSec,
                                       final int periodSec) {
        if (libraryLoaded) {
            // Arguments go to the native side as they are, including a null or empty ips.
            nativeStartPing(ips, timeoutMs, times, intervalSec, periodSec);
            return;
        }
        // Stopping first keeps at most one Java ping thread running. The old thread is no longer
        // pingThread, so it exits.
        stopPing();
        if (ips == null || ips.length == 0) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (pingThread == Thread.currentThread()) {
                    // A times value below 1 is treated as 1.
                    pingRound(ips, timeoutMs, Math.max(times, 1), intervalSec);
                    try {
                        // The wait comes after the round ends. For example, 2 addresses with times
                        // 3 and intervalSec 1 sleep 4 s per round, so with periodSec 60 rounds
                        // start about 64 s apart.
                        Thread.sleep(periodSec * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "BR-TcpPing");
        // Daemon, so the ping never keeps the process alive.
        thread.setDaemon(true);
        // Set before start so the new thread's loop check passes.
        pingThread = thread;
        thread.start();
    }

    private void pingRound(String[] ips, int timeoutMs, int times, int intervalSec) {
        long total = 0;
        int ok = 0;
        for (String ip : ips) {
            InetSocketAddress address = parse(ip);
            if (address == null) {
                continue;
            }
            for (int i = 0; i < times; i++) {
                long took = connectMs(address, timeoutMs);
                if (took >= 0) {
                    total += took;
                    ok++;
                }
                if (intervalSec > 0 && i < times - 1) {
                    try {
                        Thread.sleep(intervalSec * 1000L);
                    } catch (InterruptedException e) {
                        // If interrupted mid-round, it returns without updating the results.
                        return;
                    }
                }
            }
        }
        // Only parsed addresses count. If none parsed, ok is 0 and the net reads as unavailable.
        netAvailable = ok > 0;
        // This is one average over all successful connects of all addresses: 40, 60 and 80 ms give
        // 60.
        pingAverage = ok > 0 ? (int) (total / ok) : timeoutMs;
    }

    static InetSocketAddress parse(String ipPort) {
        if (ipPort == null) {
            return null;
        }
        // lastIndexOf keeps IPv6 colons in the host. Input with no colon, or a colon at the start,
        // gives null.
        int colon = ipPort.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        String host = ipPort.substring(0, colon);
        // "[::1]:80" becomes host "::1" with port 80.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            // A non-numeric or out-of-range port gives null.
            return new InetSocketAddress(host, Integer.parseInt(ipPort.substring(colon + 1)));
        } catch (Exception e) {
            return null;
        }
    }

    private static long connectMs(InetSocketAddress address, int timeoutMs) {
        Socket socket = new Socket();
        long start = System.nanoTime();
        try {
            socket.connect(address, timeoutMs);
            // nanoTime is monotonic, so wall-clock changes do not skew the measure. The result is
            // truncated to whole ms.
            return (System.nanoTime() - start) / 1000000L;
        } catch (Exception e) {
            // -1 marks a failed or timed-out connect, and it is left out of the average.
            return -1;
        } finally {
            FileUtil.closeQuietly(socket);
        }
    }

    public synchronized void stopPing() {
        if (libraryLoaded) {
            nativeStopPing();
            return;
        }
        Thread thread = pingThread;
        // Cleared before the interrupt, so the thread's loop check fails even if the interrupt
        // lands outside a sleep.
        pingThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Average connect time of the last round in ms; the timeout when nothing answered.
     */
    public int getPingAverage() {
        return libraryLoaded ? nativeGetPingAverage() : pingAverage;
    }

    public boolean isNetAvailable() {
        return libraryLoaded ? nativeIsNetAvailable() : netAvailable;
    }
}
