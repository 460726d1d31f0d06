package com.welvilio.parser;

/**
 * HTTP/1.x constants and the status line.
 */
public final class HttpProtocol {
    public static final byte[] CRLF = { '\r', '\n' };
    /** HEAD must stay at index 2: a response to HEAD has no body. */
    public static final String[] METHODS = { "GET", "POST", "HEAD", "PUT", "DELETE", "OPTIONS", "TRACE", "CONNECT", "PATCH" };

    private HttpProtocol() {
    }

    /** "HTTP/1.1 404 Not Found" gives 404; 0 when the line is no status line. */
    public static int parseStatusCode(String statusLine) {
        if (statusLine == null) {
            return 0;
        }
        // Trimming and splitting on runs of whitespace let extra spaces between the parts pass.
        String[] parts = statusLine.trim().split("\\s+");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            return 0;
        }
        try {
            // A code that is not a number, or too large for an int, gives 0. There is no range
            // check: "HTTP/1.1 999" gives 999.
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
