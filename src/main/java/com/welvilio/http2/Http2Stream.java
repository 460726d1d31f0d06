/*
 * Builds the view of one HTTP/2 stream from frames parsed by Http2Frame: handleFrame passes each
 * frame's end time, size and frame count to the base class, then switches on the frame type to
 * move the stream state, count DATA and header bytes, collect header block fragments and record
 * error codes. Fragments from HEADERS, PUSH_PROMISE and CONTINUATION frames accumulate until
 * END_HEADERS, after which decodeHeaders runs the HPACK decoder, keeps :status, :scheme,
 * :authority and :path, and builds a text dump. SETTINGS frames store values in the decoder's
 * settings object, some as pending values that an empty acknowledging SETTINGS frame later makes
 * active.
 */
package com.welvilio.http2;

import com.welvilio.buffer.ByteArrayBuilder;
import com.welvilio.buffer.ByteUtil;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.hpack.HpackDecoder;
import com.welvilio.hpack.HpackHeader;
import com.welvilio.hpack.Http2Settings;
import com.welvilio.transfer.Http2FrameBase;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.transfer.Http2StreamListener;

import java.util.ArrayList;
import java.util.List;

public final class Http2Stream extends Http2StreamBase implements Http2StreamListener {

    private int streamId;
    /**
     * Holds the :status value, but RST_STREAM and GOAWAY frames with a non-zero error code
     * overwrite it, which is why getErrorCode returns the same field.
     */
    private int statusCode;
    /**
     * Header bytes from HEADERS and PUSH_PROMISE frames with padding excluded; for PUSH_PROMISE
     * this includes the 4-byte promised stream id.
     */
    private int bytesReceived;
    /**
     * Payload bytes of DATA frames without the pad length byte and the padding.
     */
    private int dataBytes;
    private HpackDecoder hpackDecoder;

    /**
     * Header block fragments waiting for END_HEADERS; set back to null once a decode is attempted
     * so the same block is not decoded twice.
     */
    private ByteArrayBuilder headerBlock;
    /**
     * Every decoded header, one per line ending in CRLF, appended across decodes.
     */
    private String headerDump;

    /**
     * Header-carrying frames in arrival order; decodeHeaders checks whether the latest one had
     * END_HEADERS.
     */
    private List<Http2Frame> frames = new ArrayList<Http2Frame>();

    private String scheme = null;
    private String authority = null;
    private String path = null;

    public Http2Stream(final boolean serverPush, final HpackDecoder hpackDecoder,
            long send, long finish, int bytesSent, int streamId) {
        super(send, finish, 0, 0, bytesSent, (byte) 3);
        this.streamId = streamId;
        this.hpackDecoder = hpackDecoder;
    }

    @Override
    public final int getStreamId() {
        return streamId;
    }

    @Override
    public final boolean isClosed() {
        // -1, or any state from 5 up (end of stream or reset), counts as closed.
        return getState() == -1 || getState() >= 5;
    }

    @Override
    public final String getHeaderDump() {
        return headerDump;
    }

    @Override
    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Joins the scheme, "://" unless the scheme already ends with it, and the authority, then the
     * path with one slash between only if neither side supplies one. A scheme without an
     * authority, or an authority without a scheme, is dropped; with only a path the path alone is
     * returned, and with no path and no full prefix the result is null.
     */
    public final String buildUrl() {
        String uri = null;

        if (scheme != null && authority != null) {
            uri = scheme;

            if (!uri.endsWith("://")) {
                uri += "://";
            }

            uri += authority;
        }

        if (path != null) {
            if (uri == null) {
                return path;
            }

            if (!uri.endsWith("/") && !path.startsWith("/")) {
                uri += "/";
            }

            uri += path;
        }

        return uri;
    }

    @Override
    public final void handleFrame(Http2FrameBase h2Frame) {
        // The cast fails for any other Http2FrameBase implementation. For a frame that has
        // finished parsing, getExpectedSize is 9 plus its payload length, so the position moves by
        // the whole frame.
        Http2Frame frame = (Http2Frame) h2Frame;
        setEndTime(frame.getEndTime());
        advancePosition(frame.getExpectedSize());
        addCount(frame.getFrameCount());

        byte type = frame.getType();

        int dataLength;
        int paddedLength;

        boolean isPadded;
        switch (type) {
            case 0:
                // Count data bytes
                ConfigHelper.logInfo("http2 TYPE_DATA");

                // State 5 or above means END_STREAM was already seen, so the state is left as it
                // is and only the bytes are counted.
                if (getState() >= 5) {
                    ConfigHelper.logError("h2stream may error, after PARSE_H2_ENDSTREAM should not has PARSE_H2_DATA !!!");
                } else {
                    setState((byte) 4);
                }

                dataLength = frame.getPayloadLength();

                isPadded = frame.isPadded();
                if (isPadded) {
                    paddedLength = frame.getPadLength();

                    // Padding costs the pad bytes plus the pad length byte itself: a 20-byte
                    // payload with pad length 5 counts 14 data bytes. A pad length not smaller
                    // than the payload is treated as malformed and counts nothing.
                    if (paddedLength >= 0 && paddedLength < dataLength) {

                        dataLength -= (paddedLength + 1);
                    } else {
                        ConfigHelper.logError("error h2Frame! paddedlength is out of range.");
                        dataLength = 0;
                    }
                }

                dataBytes += dataLength;

                // Check if the DATA frame was the end of the overall stream
                if (frame.isEndStreamSet()) {
                    // No more data & headers to process
                    setState((byte) 5);
                }

                break;

            case 1:
                // Parse out headers
                ConfigHelper.logInfo("http2 TYPE_HEADERS");

                // Once END_HEADERS (state 3) has been reached, another HEADERS frame does not move
                // the state back.
                if (getState() >= 3) {
                    ConfigHelper.logError("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_HEADERS !!!");
                } else {
                    setState((byte) 1);
                }

                dataLength = frame.getPayloadLength();

                isPadded = frame.isPadded();
                if (isPadded) {
                    paddedLength = frame.getPadLength();

                    if (paddedLength >= 0 && paddedLength < dataLength) {

                        dataLength -= (paddedLength + 1);
                    } else {
                        ConfigHelper.logError("error h2Frame! paddedlength is out of range.");
                        dataLength = 0;
                    }
                }
                bytesReceived += dataLength;

                // The third argument is 1 for padded frames, which skips the pad length byte at
                // the front of the payload; dataLength already leaves out the trailing padding.
                if (frame.getPayload() != null)
                    appendHeaderBlock(frame.getPayload().getData(), dataLength, isPadded ? 1 : 0);

                if (frame.isEndHeaders()) {
                    setState((byte) 3);
                }

                // Check if the HEADERS frame was the end of the overall stream
                if (frame.isEndStreamSet()) {
                    // No more data & headers to process
                    setState((byte) 5);
                }

                frames.add(frame);

                decodeHeaders();

                break;

            case 2:
                ConfigHelper.logInfo("http2 TYPE_PRIORITY");

                break;

            case 3:
                // Update state
                ConfigHelper.logInfo("http2 TYPE_RST_STREAM");

                // The stream is marked reset before the payload is checked, so a malformed
                // RST_STREAM still closes it.
                setState((byte) 6);

                byte[] errorCodeBytes = frame.getPayload().getData();
                if (errorCodeBytes == null || errorCodeBytes.length != 4) {
                    ConfigHelper.logError("http2 TYPE_RST_STREAM error code illegal! errorCodeBytes:"
                            + (errorCodeBytes == null ? null : errorCodeBytes.length));
                    break;
                }

                long errorCode = ByteUtil.readUnsignedInt(errorCodeBytes);
                if (errorCode != 0) {
                    statusCode = (int) errorCode;
                }

                ConfigHelper.logInfo("http2 parsed RST_STREAM streamId:" + streamId + ", error code:" + errorCode);

                break;

            case 4:
                // Update settings
                ConfigHelper.logInfo("http2 TYPE_SETTINGS");

                ByteArrayBuilder payloadBuffer = frame.getPayload();
                // An empty acknowledgement promotes the four pending values to the active ones,
                // and the method returns without applying anything else.
                if (frame.isEndStream()) { // flag 0x1 is ACK for SETTINGS
                    if (payloadBuffer == null || payloadBuffer.getData() == null || payloadBuffer.getData().length <= 0) {
                        Http2Settings hpackSettings = hpackDecoder.getSettings();
                        hpackSettings.headerTableSize = hpackSettings.pendingHeaderTableSize;
                        hpackSettings.enablePush = hpackSettings.pendingEnablePush;
                        hpackSettings.maxConcurrentStreams = hpackSettings.pendingMaxConcurrentStreams;
                        hpackSettings.initialWindowSize = hpackSettings.pendingInitialWindowSize;
                    }

                    return;
                }

                // A non-ACK SETTINGS only records values; applySettings decides which of them take
                // effect at once.
                applySettings(frame.getPayload());

                break;

            case 5:
                // Push promise carries a header block
                ConfigHelper.logInfo("http2 TYPE_PUSH_PROMISE");

                if (getState() >= 3) {
                    ConfigHelper.logError("h2stream may error, after PARSE_H2_END_HEADERS should not has TYPE_PUSH_PROMISE !!!");
                } else {
                    setState((byte) 1);
                }

                dataLength = frame.getPayloadLength();

                isPadded = frame.isPadded();
                if (isPadded) {
                    paddedLength = frame.getPadLength();

                    if (paddedLength >= 0 && paddedLength < dataLength) {

                        dataLength -= (paddedLength + 1);
                    } else {
                        ConfigHelper.logError("error h2Frame! paddedlength is out of range.");
                        dataLength = 0;
                    }
                }
                bytesReceived += dataLength;

                // PUSH_PROMISE carries a 4-byte promised stream id before the header block, so 4
                // more bytes are skipped and removed from the length: padded, with payload 30 and
                // pad length 5, dataLength is 24 and a 20-byte fragment is taken from offset 5.
                if (frame.getPayload() != null)
                    appendHeaderBlock(frame.getPayload().getData(), Math.max(dataLength - 4, 0), (isPadded ? 1 : 0) + 4);

                if (frame.isEndHeaders()) {
                    setState((byte) 3);
                }

                // Check if the PUSH_PROMISE frame was the end of the overall stream
                if (frame.isEndStreamSet()) {
                    setState((byte) 5);
                }

                frames.add(frame);

                decodeHeaders();

                break;

            case 6:
                // Nothing to do!
                ConfigHelper.logInfo("http2 TYPE_PING");

                break;

            case 7:
                ConfigHelper.logInfo("http2 TYPE_GOAWAY");

                // The GOAWAY payload is last-stream-id (4 bytes), error code (4 bytes), then
                // optional debug data; a payload shorter than 8 bytes leaves statusCode unchanged.
                int length = frame.getPayloadLength();
                if (length < 4) {
                    break;
                }

                length -= 4;// last-stream-id
                if (length >= 4) {// the error code follows the last-stream-id
                    // Takes the slice from 4 to 8, the error code; anything other than 4 bytes is
                    // rejected below.
                    byte[] codeBytes = frame.getPayload().readSlice(4, 8);

                    if (codeBytes == null || codeBytes.length != 4) {
                        ConfigHelper.logError("http2 TYPE_GOAWAY error code illegal! errorCodeBytes:"
                                                + (codeBytes == null ? null : codeBytes.length));
                        break;
                    }

                    long goAwayCode = ByteUtil.readUnsignedInt(codeBytes);
                    if (goAwayCode != 0) {
                        statusCode = (int) goAwayCode;
                    }
                }


                break;

            case 8:
                ConfigHelper.logInfo("http2 TYPE_WINDOW_UPDATE");

                break;

            case 10:
                ConfigHelper.logInfo("http2 TYPE_ALTSVC");

                break;

            case 11:
                ConfigHelper.logInfo("http2 TYPE_BLOCKED");

                break;

            case 9:
                // Parse out headers
                ConfigHelper.logInfo("http2 TYPE_CONTINUATION");

                // A CONTINUATION after END_HEADERS is logged and leaves the state alone; otherwise
                // state 2 marks a header block still in progress.
                if (getState() >= 3) {
                    ConfigHelper.logError("h2stream may error, after PARSE_H2_END_HEADERS should not has PARSE_H2_CONTINUATION !!!");
                } else {
                    setState((byte) 2);
                }

                // CONTINUATION has no padding or prefix, so the whole payload is appended from
                // offset 0.
                appendHeaderBlock(frame.getPayload().getData(), frame.getPayloadLength(), 0);

                if (frame.isEndHeaders()) {
                    setState((byte) 3);
                }

                frames.add(frame);

                decodeHeaders();

                break;

            default:
                // Do nothing
                ConfigHelper.logInfo("http2 TYPE_UNKNOW!!!");

                break;
        }
    }

    private void decodeHeaders() {
        HpackDecoder hpackDecoder = this.hpackDecoder;

        // Below state 3 the block may still be missing fragments, so decoding waits for
        // END_HEADERS.
        if (getState() < 3) {
            return;
        }
        // If the headers for this stream are complete then decode them
        if (headerBlock == null || hpackDecoder == null || !frames.get(frames.size() - 1).isEndHeaders()) {// have been decoded or block incomplete
            return;
        }

        List<HpackHeader> hpackHeaders = null;
        try {
            // A decode failure leaves hpackHeaders null and falls through to the empty-result
            // path, which discards the block.
            hpackHeaders = hpackDecoder.decode(headerBlock.getData());
        } catch (Exception e) {
            ConfigHelper.logError("http2 parsed headers exception, header:"
                        + (headerBlock == null ? null : headerBlock.getData() == null ? null : new String(headerBlock.getData()))
                        + "\ndetail exception:" + e);
            e.printStackTrace();
        }
        if (hpackHeaders == null || hpackHeaders.isEmpty()) {
            ConfigHelper.logError("http2 parsed headers is empty!!! header:"
                    + (headerBlock == null || headerBlock.getData() == null ? null : new String(headerBlock.getData())));
            headerBlock = null;
            return;
        }
        headerBlock = null;

        for (HpackHeader header : hpackHeaders) {
            if (HpackHeader.STATUS.equals(header.name)) {
                try {
                    // Parsed from the value's UTF-8 text first and from toString as a fallback; if
                    // both fail, statusCode keeps its previous value.
                    statusCode = Integer.parseInt(header.value.utf8());
                } catch (Exception e) {
                    ConfigHelper.logError("http2 parsing header(:status),header.value.utf8() Exception:" + e
                            + ",value:" + header.value.utf8());
                    try {
                        statusCode = Integer.parseInt(header.value.toString());
                    } catch (Exception e1) {
                        ConfigHelper.logError("http2 parsing header(:status), header.value.toString() Exception:" + e1
                                + ",value:" + header.value.toString());
                    }
                }
            }

            else if (HpackHeader.METHOD.equals(header.name)) {
                String method = header.value.utf8();
            }

            else if (HpackHeader.SCHEME.equals(header.name)) {
                scheme = header.value.utf8();
            }

            else if (HpackHeader.AUTHORITY.equals(header.name)) {
                authority = header.value.utf8();
            }

            else if (HpackHeader.PATH.equals(header.name)) {
                path = header.value.utf8();
            }

            // Every header, including those not kept in fields, goes into the dump, and a later
            // header block appends to it rather than replacing it.
            if (headerDump == null) {
                headerDump = header.toString() + "\r\n";
            } else {
                headerDump += header.toString() + "\r\n";
            }
        }

        // Log what was found
        ConfigHelper.logInfo("http2 parsed header:" + headerDump);
    }

    /**
     * Creates the buffer on first use; fragments from successive frames are appended in arrival
     * order to form one HPACK block.
     */
    private void appendHeaderBlock(byte[] data, int dataLength, int dataModeParam) {

        if (headerBlock == null) {
            headerBlock = new ByteArrayBuilder();
        }

        headerBlock.appendBytes(data, dataLength, dataModeParam);
    }

    private void applySettings(ByteArrayBuilder settings) {
        if (settings == null || settings.getData() == null || settings.getData().length <= 0) {
            return;
        }

        byte[] bytes = settings.getData();
        // Entries are 6 bytes, so a payload whose length is not a multiple of 6 is ignored as a
        // whole rather than applied in part.
        if (bytes == null || bytes.length <= 0 || bytes.length % 6 != 0) { // every setting entry is 6
            // bytes --- identifier(16 bit) + value(32 bit)
            return;
        }

        for (int i = 0; i < bytes.length; i += 6) {
            byte[] identifierBytes = new byte[] {bytes[i], bytes[i + 1]};
            byte[] valueBytes = new byte[] {bytes[i + 2], bytes[i + 3], bytes[i + 4], bytes[i + 5]};

            short identifier = ByteUtil.readShort(identifierBytes);
            int value = ByteUtil.readInt(valueBytes);
            Http2Settings hpackSettings = hpackDecoder.getSettings();

            // Identifiers 1 to 4 go to pending fields and become active only when an empty
            // SETTINGS acknowledgement arrives in handleFrame; 5 and 6 are applied at once; other
            // identifiers are ignored.
            switch (identifier) {
                case 1:
                    hpackSettings.pendingHeaderTableSize = value;

                    break;

                case 2:
                    hpackSettings.pendingEnablePush = value;

                    break;

                case 3:
                    hpackSettings.pendingMaxConcurrentStreams = value;

                    break;

                case 4:
                    hpackSettings.pendingInitialWindowSize = value;

                    break;

                case 5:
                    hpackSettings.maxFrameSize = value;

                    break;

                case 6:
                    hpackSettings.maxHeaderListSize = value;

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Ready once its headers are decoded, so requests and responses reach the session in the
     * order their headers completed.
     */
    @Override
    public final boolean isReady() {
        // A state of -1 is also reported as ready, matching isClosed.
        return getState() >= 3 || getState() == -1;
    }

    @Override
    public final boolean isFinished() {
        return isClosed();
    }

    /**
     * Shares statusCode, so it returns the :status value or the last non-zero RST_STREAM or GOAWAY
     * code, whichever was written last.
     */
    public final int getErrorCode() {
        return statusCode;
    }

}
