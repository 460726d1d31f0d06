package com.welvilio.websocket;

import com.welvilio.transfer.Http2FrameBase;

import java.io.ByteArrayOutputStream;

/**
 * Reads one RFC 6455 frame from the bytes of one direction: two header bytes (FIN, opcode, MASK,
 * length), the extended length, the masking key and the payload. Only control frame payloads are
 * kept (unmasked); data payloads are only counted.
 */
public final class WebSocketFrame implements Http2FrameBase {
    /**
     * All parse state lives in fields, so a frame split across buffers resumes at the exact byte
     * where the last buffer ended.
     */
    private static final int HEADER = 0, LENGTH = 1, EXT_LENGTH = 2, MASK = 3, PAYLOAD = 4, DONE = 5;

    private long startTime;
    private long endTime;
    private int frameCount;
    private int stage = HEADER;
    private boolean fin;
    private int opcode;
    private boolean masked;
    private long payloadLength;
    private int extBytes;
    private final byte[] mask = new byte[4];
    private int maskRead;
    private long payloadRead;
    private ByteArrayOutputStream controlPayload;

    public WebSocketFrame(int channel, long startTime, long endTime, int frameCount) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.frameCount = frameCount;
    }

    @Override
    public int parse(int index, byte[] data) {
        // Returns the index after the consumed bytes. Parsing stops at DONE, so the next frame's
        // bytes are left for a new frame object.
        int i = index;
        while (i < data.length && stage != DONE) {
            int b = data[i] & 0xFF;
            switch (stage) {
                case HEADER:
                    fin = (b & 0x80) != 0;
                    opcode = b & 0x0F;
                    stage = LENGTH;
                    i++;
                    break;
                case LENGTH:
                    masked = (b & 0x80) != 0;
                    int len = b & 0x7F;
                    // 126 means a 16-bit length in the next 2 bytes, and 127 a 64-bit length in
                    // the next 8, both big-endian.
                    if (len == 126 || len == 127) {
                        extBytes = len == 126 ? 2 : 8;
                        stage = EXT_LENGTH;
                    } else {
                        payloadLength = len;
                        stage = afterLength();
                    }
                    i++;
                    break;
                case EXT_LENGTH:
                    // For example, extended bytes 0x01 0x00 give 256.
                    payloadLength = (payloadLength << 8) | b;
                    if (--extBytes == 0) {
                        stage = afterLength();
                    }
                    i++;
                    break;
                case MASK:
                    mask[maskRead++] = (byte) b;
                    if (maskRead == 4) {
                        // A masked frame with an empty payload ends right after its key.
                        stage = payloadLength > 0 ? PAYLOAD : DONE;
                    }
                    i++;
                    break;
                case PAYLOAD:
                    // Bounded by both the payload left and the buffer left, so the int cast cannot
                    // exceed data.length - i.
                    int take = (int) Math.min(payloadLength - payloadRead, data.length - i);
                    if (isKnownType()) {
                        if (controlPayload == null) {
                            controlPayload = new ByteArrayOutputStream();
                        }
                        for (int k = 0; k < take; k++) {
                            // The key index comes from the position in the payload, not in the
                            // buffer, so unmasking stays aligned across buffers. Sign extension
                            // does no harm, because write keeps only the low 8 bits.
                            int m = masked ? mask[(int) ((payloadRead + k) % 4)] : 0;
                            controlPayload.write(data[i + k] ^ m);
                        }
                    }
                    payloadRead += take;
                    i += take;
                    if (payloadRead >= payloadLength) {
                        stage = DONE;
                    }
                    break;
                default:
                    break;
            }
        }
        return i;
    }

    private int afterLength() {
        if (masked) {
            return MASK;
        }
        return payloadLength > 0 ? PAYLOAD : DONE;
    }

    @Override
    public boolean isDone() {
        return stage == DONE;
    }

    /** Control frames (close, ping, pong) stand alone; data frames continue a message. */
    @Override
    public boolean isKnownType() {
        // Opcodes 8 to 15 are the control frames of RFC 6455.
        return opcode >= 8;
    }

    boolean isFin() {
        return fin;
    }

    int getOpcode() {
        return opcode;
    }

    byte[] getControlPayload() {
        // An empty array when no payload was kept.
        return controlPayload == null ? new byte[0] : controlPayload.toByteArray();
    }

    @Override
    public int getLength() {
        // Counts the payload only, not the header, extended length or key bytes.
        return (int) payloadLength;
    }

    /** WebSocket has no streams inside one connection. */
    @Override
    public int getStreamId() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    int getFrameCount() {
        return frameCount;
    }

    @Override
    public void incrementFrameCount(int inc) {
        frameCount += inc;
    }
}
