package com.sellalia.common.protocol;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Connects to the first reachable entry of an address list. Entries read "host:port|name|...";
 * the part before the first '|' is split at its last ':'.
 */
public class AddressConnector {
    private String[] addresses = new String[0];
    private int count;
    private SocketChannel pending;

    public void setAddresses(String[] addresses, int count) {
        this.addresses = addresses;
        this.count = count;
    }

    /**
     * Tries the entries in order until one connects or timeoutMs has passed. On success the
     * channel is left open and non-blocking in result.
     */
    public boolean connect(ConnectResult result, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The loop stops at count or at the end of the array, whichever comes first, so a count
        // past the array length reads no further.
        for (int i = 0; i < count && i < addresses.length; i++) {
            String entry = addresses[i];
            long left = deadline - System.currentTimeMillis();
            if (entry == null || left <= 0) {
                continue;
            }
            // These are set before the attempt, so after a failed call result still names the last
            // entry tried.
            result.label = i;
            result.address = entry;
            String hostPort = entry.split("\\|")[0].trim();
            // The host and port are split at the last colon, e.g. "h:80|n" gives host "h" and port
            // 80. An entry with no colon or an empty host is skipped.
            int colon = hostPort.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            try {
                pending = SocketChannel.open();
                pending.socket().connect(new InetSocketAddress(hostPort.substring(0, colon),
                        Integer.parseInt(hostPort.substring(colon + 1).trim())), (int) left);
                pending.configureBlocking(false);
                result.channel = pending;
                // Cleared so that a later close() does not close the channel handed back in
                // result.
                pending = null;
                return true;
            } catch (Exception e) {
                // A bad port number or a failed connect releases the channel, and the loop moves
                // on to the next entry.
                close();
            }
        }
        return false;
    }

    /** Closes a channel whose connect did not finish. */
    public void close() {
        if (pending != null) {
            try {
                pending.close();
            } catch (Exception ignored) {
            }
            pending = null;
        }
    }
}
