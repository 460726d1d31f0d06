package com.welvilio.protocol;

/**
 * Bytes met between HTTP responses in one buffer: line ends are skipped, and an 'H' or 'h' starts
 * the next status line.
 */
public final class ByteMarks {
    /**
     * Order inside each array has no meaning; each is a set of single bytes.
     */
    public static final byte[] ignoredBytes = { '\r', '\n' };
    public static final byte[] startBytes = { 'H', 'h' };

    private ByteMarks() {
    }
}
