package com.welvilio.hpack;

import okio.ByteString;

/**
 * One decoded header field.
 */
public final class HpackHeader {
    public static final ByteString STATUS = ByteString.encodeUtf8(":status");
    public static final ByteString METHOD = ByteString.encodeUtf8(":method");
    public static final ByteString SCHEME = ByteString.encodeUtf8(":scheme");
    public static final ByteString AUTHORITY = ByteString.encodeUtf8(":authority");
    public static final ByteString PATH = ByteString.encodeUtf8(":path");

    public final ByteString name;
    public final ByteString value;

    /**
     * Both parts are UTF-8 encoded, and pseudo-headers keep their leading colon, so name compares
     * directly with the constants above.
     */
    public HpackHeader(String name, String value) {
        this.name = ByteString.encodeUtf8(name);
        this.value = ByteString.encodeUtf8(value);
    }

    @Override
    public String toString() {
        return name.utf8() + ": " + value.utf8();
    }
}
