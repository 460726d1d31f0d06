package com.welvilio.websocket;

/**
 * A WebSocket control frame: close (8), ping (9) or pong (10).
 */
public final class ControlFrame {
    private final int opcode;

    ControlFrame(int opcode) {
        this.opcode = opcode;
    }

    /**
     * Only close is told apart; ping and pong both give false.
     */
    public boolean isClose() {
        return opcode == 8;
    }
}
