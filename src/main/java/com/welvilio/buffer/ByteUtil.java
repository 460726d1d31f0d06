package com.welvilio.buffer;

/**
 * Header lookups in raw HTTP header text and big-endian number reads.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    /**
     * The value of the first "name: value" line for name (case-insensitive) in CRLF or LF separated
     * header text; "" when absent.
     */
    public static String getHeaderValue(String name, String headers) {
        if (name == null || headers == null) {
            return "";
        }
        // Splitting on LF with an optional CR handles both line endings. A header folded over
        // several lines is not joined.
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines without a name before the colon. The value keeps any later
            // colons: "Host: a:80" gives "a:80".
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    public static String getMimeType(String headers) {
        String type = getHeaderValue("Content-Type", headers);
        int semicolon = type.indexOf(';');
        // Drops parameters: "text/html; charset=utf-8" gives "text/html". Gives "" when the header
        // is absent.
        return (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
    }

    /** The W3C trace context id a request carries, for joining it with the server's trace. */
    public static String getRequestGuid(String headers) {
        return getHeaderValue("traceparent", headers);
    }

    public static String getResponseGuid(String headers) {
        return getHeaderValue("traceresponse", headers);
    }

    /** An IPv4 address as an unsigned number, e.g. 10.0.0.1 gives 167772161; 0 for anything else. */
    public static long ipToNumber(String ip) {
        if (ip == null) {
            return 0L;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0L;
        }
        long value = 0;
        try {
            for (String part : parts) {
                // parseInt also accepts a sign, so "+1" passes and a negative octet falls to the
                // range check.
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return 0L;
                }
                value = (value << 8) | octet;
            }
        } catch (NumberFormatException e) {
            return 0L;
        }
        return value;
    }

    public static int readInt(byte[] b) {
        // Big-endian, so the array must hold at least 4 bytes: 00 00 01 02 gives 258.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static short readShort(byte[] b) {
        // Needs at least 2 bytes. FF FF gives -1 after the cast.
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public static long readUnsignedInt(byte[] b) {
        // The mask turns the sign bit into value: FF FF FF FF gives 4294967295, not -1.
        return readInt(b) & 0xFFFFFFFFL;
    }
}
