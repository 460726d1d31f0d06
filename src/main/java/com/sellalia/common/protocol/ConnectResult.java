package com.sellalia.common.protocol;

import java.nio.channels.SocketChannel;

/**
 * What AddressConnector reached: the open non-blocking channel, the index of the address in the
 * list it was given (label) and that address entry.
 */
public class ConnectResult {
    public SocketChannel channel;
    /**
     * Stays -1 until AddressConnector tries an entry.
     */
    public int label = -1;
    public String address;
}
