package com.welvilio.websocket;

import com.welvilio.parser.HttpProtocol;

/**
 * Tells whether buffered bytes begin an HTTP/1.x message: a request line ("GET ", "POST ", ...) or
 * a status line ("HTTP/1."). A WebSocket starts as such a message before its 101 upgrade.
 */
public final class WebSocketPreface {
    private WebSocketPreface() {
    }

    public static boolean containsPreface(byte[] data) {
        if (data == null) {
            return false;
        }
        // Only the start of the buffer is checked.
        if (startsWith(data, "HTTP/1.")) {
            return true;
        }
        for (String method : HttpProtocol.METHODS) {
            // The trailing space keeps "GETX" from matching, and a buffer shorter than the prefix
            // never matches.
            if (startsWith(data, method + " ")) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWith(byte[] data, String prefix) {
        if (data.length < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            // Compares bytes with chars, which holds for these ASCII prefixes.
            if (data[i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
