/*
 * Receives a client's events: received bytes, state changes (1 connected, 0 lost or failed) and
 * idle timeouts; it also supplies an address and a state code.
 */
package com.sellalia.common.connection.socket;

public interface ClientCallback {
    void onData(byte[] bytes);
    void onStateChanged(int status);
    void onIdle();
    String getRemoteAddress();
    int getState();
}
