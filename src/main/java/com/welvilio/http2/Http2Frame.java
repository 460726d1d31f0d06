/*
 * Parses one HTTP/2 frame incrementally: parse can be fed successive byte arrays and resumes from
 * the saved state, reading the 3-byte length, the type, the flags, the 4-byte stream identifier
 * and then the payload until isDone reports true. The getters decode the buffered header fields on
 * demand, and getExpectedSize reports how many bytes of the frame have been consumed so far. DATA
 * payloads are counted but not kept, so only other frame types expose a payload buffer.
 */
package com.welvilio.http2;

import com.welvilio.buffer.ByteArrayBuilder;
import com.welvilio.transfer.Http2FrameBase;

public final class Http2Frame implements Http2FrameBase {
    // 1 length, 2 type, 3 flags, 4 stream id, 5 payload, 0 done
    private byte state = 1;
    private byte type;
    private byte flags;
    private ByteArrayBuilder streamIdBytes;
    private ByteArrayBuilder lengthBytes;
    /**
     * Value handed in by the constructor and returned by getLength; it is separate from the 24-bit
     * payload length read from the frame header.
     */
    private int length;
    /**
     * Payload bytes read so far across parse calls, whether or not they were stored; compared with
     * getPayloadLength to tell how many are still needed.
     */
    private int payloadConsumed;
    private ByteArrayBuilder payloadBuffer;

    private long startTime;
    private long endTime;
    private int frameCount;

    public Http2Frame(long startTime, long endTime, int frameCount, int length) {
        this.length = length;
        this.startTime = startTime;
        this.endTime = endTime;
        this.frameCount = frameCount;
    }

    public final byte getType() {
        return type;
    }

    public final int getPayloadLength() {
        int payloadLength = 0;
        // Returns 0 until all three length bytes have been read.
        if (lengthBytes != null && lengthBytes.getData().length == 3) {
            // the payload length is a 24-bit big-endian unsigned value
            payloadLength = ((lengthBytes.getData()[0] & 0xFF) << 16) |
                    ((lengthBytes.getData()[1] & 0xFF) << 8) |
                    (lengthBytes.getData()[2] & 0xFF);
        }

        return payloadLength;
    }

    public final int getPadLength() {
        // The first payload byte is the pad length only when the PADDED flag is set; DATA frames
        // store no payload, so for them this returns 0.
        return payloadBuffer != null ? (payloadBuffer.getData()[0] & 0xFF) : 0;
    }


    public final boolean isEndStream() {
        // Flag 0x1 is END_STREAM on DATA and HEADERS frames and ACK on SETTINGS frames;
        // isEndStreamSet tests the same bit.
        return hasFlag((byte) 1);
    }

    public final boolean isEndHeaders() {
        return hasFlag((byte) 4);
    }

    public final boolean isEndStreamSet() {
        return hasFlag((byte) 1);
    }

    public final boolean isPadded() {
        return hasFlag((byte) 8);
    }

    private boolean hasFlag(byte flag) {
        // Works for single-bit masks: the masked flags must equal the mask exactly.
        return flag == (flags & flag);
    }

    @Override
    public final int parse(int strStart, byte[] bytes) {
        // Returns the index just past the last byte used, so a caller with several frames in one
        // array starts the next frame there. Each header state takes one byte per pass, while the
        // payload state takes as many bytes as it can at once.
        int i = strStart;
        for (int size = bytes.length; i < size && !isDone(); ) {
            int dataConsume = 0;
            switch (state) {
                case 1:
                    byte data = bytes[i];

                    if (lengthBytes == null) {
                        lengthBytes = new ByteArrayBuilder();
                    }

                    // Stops a fourth length byte from being appended; getData may be null before
                    // the first append.
                    if (lengthBytes.getData() == null || lengthBytes.getData().length < 3) {
                        lengthBytes.appendByte(data);
                    }

                    if (lengthBytes.getData().length >= 3) {
                        state = 2;
                    }
                    dataConsume = 1;
                    break;

                case 2:
                    type = bytes[i];
                    state = 3;
                    dataConsume = 1;
                    break;

                case 3:
                    flags = bytes[i];
                    state = 4;
                    dataConsume = 1;
                    break;

                case 4:
                    byte streamIdByte = bytes[i];

                    if (streamIdBytes == null) {
                        streamIdBytes = new ByteArrayBuilder();
                    }

                    if (streamIdBytes.getData() == null || streamIdBytes.getData().length < 4) {
                        streamIdBytes.appendByte(streamIdByte);
                    }

                    if (streamIdBytes.getData().length >= 4) {
                        state = 5;

                        // With a zero-length payload the frame ends on its ninth byte, as with a
                        // SETTINGS acknowledgement, since no payload bytes would arrive to finish
                        // state 5.
                        if (getPayloadLength() == 0) {
                            state = 0;
                        }
                    }
                    dataConsume = 1;
                    break;

                case 5:
                    int needDataLength;
                    int alreadyParsed = payloadConsumed;

                    needDataLength = getPayloadLength() - alreadyParsed;
                    int remainingLength = bytes.length - i;

                    // Example: payload length 100 with 40 bytes left in this array takes the else
                    // branch, consuming 40 and staying in state 5; the next call needs 60 and
                    // finishes the frame.
                    if (needDataLength <= remainingLength) {
                        dataConsume = needDataLength;

                        appendPayload(i, dataConsume, bytes);

                        payloadConsumed += dataConsume;
                        state = 0;
                    } else {
                        dataConsume = remainingLength;

                        appendPayload(i, dataConsume, bytes);

                        payloadConsumed += dataConsume;
                    }

                    break;
                default:
                    break;
            }

            i += dataConsume;
        }

        return i;
    }

    private void appendPayload(int startPos, int needDataLength, byte[] body) {

        // DATA frame payloads are not kept
        if (type == 0) {
            return;
        }

        if (payloadBuffer == null) {
            payloadBuffer = new ByteArrayBuilder();
        }

        payloadBuffer.appendBytes(body, needDataLength, startPos);
    }

    /**
     * Once done this is the 9 header bytes plus the payload length, during the payload it is 9
     * plus payloadConsumed, and in the header states it is the header bytes read so far, for
     * example 7 after two of the four stream id bytes.
     */
    public final int getExpectedSize() {
        int expected = 0;

        switch (state) {
            case 0:
                expected = getPayloadLength() + 9;
                break;

            case 5:
                expected = payloadConsumed + 9;
                break;

            case 1:
                if (lengthBytes == null) {
                    expected = 0;
                } else {
                    expected = lengthBytes.size();
                }
                break;

            case 2:
                expected = 3;
                break;

            case 3:
                expected = 4;
                break;

            case 4:
                if (streamIdBytes == null) {
                    expected = 5;
                } else {
                    expected = 5 + streamIdBytes.size();
                }
                break;

            default:
                break;
        }

        return expected;
    }

    @Override
    public final int getLength() {
        return this.length;
    }

    @Override
    public final long getStartTime() {
        return startTime;
    }

    @Override
    public final long getEndTime() {
        return endTime;
    }

    @Override
    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    @Override
    public final void incrementFrameCount(int inc) {
        frameCount++;
    }

    public final ByteArrayBuilder getPayload() {
        return payloadBuffer;
    }

    @Override
    public final boolean isDone() {
        return state == 0;
    }

    @Override
    public final boolean isKnownType() {
        // Masking to unsigned keeps type bytes of 0x80 and above from reading as negative and
        // passing the check; only types 0 through 9 pass.
        return (type & 0xFF) <= 9;
    }

    @Override
    public final int getStreamId() {

        // -1 means the four stream id bytes have not all been read yet.
        int streamId = -1;

        // Check stream identifier (31 bits as an unsigned integer in network byte order).
        if (this.streamIdBytes != null && streamIdBytes.getData().length == 4) {
            // Shifting the first byte left by 25 and back by 1 drops its top bit, the reserved
            // bit; a result that comes out negative is reported as -2.
            streamId = (((streamIdBytes.getData()[0] & 0xFF) << 25) >> 1) |
                    ((streamIdBytes.getData()[1] & 0xFF) << 16) |
                    ((streamIdBytes.getData()[2] & 0xFF) << 8) |
                    (streamIdBytes.getData()[3] & 0xFF);
            if (streamId < 0) {
                streamId = -2;
            }
        }

        return streamId;
    }
}
