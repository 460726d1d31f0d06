package com.welvilio.hpack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http2.DefaultHttp2HeadersDecoder;
import io.netty.handler.codec.http2.Http2Headers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HPACK decoding of the header blocks of one direction of a connection (RFC 7541), with the
 * dynamic table kept across blocks. The decoding itself is netty's; this keeps the table size in
 * step with the connection's settings.
 */
public final class HpackDecoder {
    private final Http2Settings settings;
    /**
     * The HPACK dynamic table lives in this decoder, so the blocks of one direction must go
     * through the same instance in order.
     */
    private final DefaultHttp2HeadersDecoder decoder = new DefaultHttp2HeadersDecoder(false);

    public HpackDecoder(Http2Settings settings) {
        this.settings = settings;
    }

    public Http2Settings getSettings() {
        return settings;
    }

    public List<HpackHeader> decode(byte[] headerBlock) throws Exception {
        List<HpackHeader> headers = new ArrayList<HpackHeader>();
        // Null or empty blocks give an empty list and leave the dynamic table untouched.
        if (headerBlock == null || headerBlock.length == 0) {
            return headers;
        }
        // The limits are set again before every block, so a settings change applies from the next
        // block on.
        decoder.configuration().maxHeaderTableSize(settings.headerTableSize);
        decoder.configuration().maxHeaderListSize(settings.maxHeaderListSize, settings.maxHeaderListSize);
        ByteBuf buf = Unpooled.wrappedBuffer(headerBlock);
        try {
            Http2Headers decoded = decoder.decodeHeaders(0, buf);
            for (Map.Entry<CharSequence, CharSequence> entry : decoded) {
                headers.add(new HpackHeader(entry.getKey().toString(), entry.getValue().toString()));
            }
        } finally {
            // Released in finally, so the buffer is also freed when decoding throws.
            buf.release();
        }
        return headers;
    }
}
