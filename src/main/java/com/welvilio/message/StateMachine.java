package com.welvilio.message;

import com.welvilio.transfer.Http2StreamBase;

/**
 * A message of traffic that is no known protocol: every byte belongs to it until the other side
 * sends, which ends it (the parser then sets the done state).
 */
public final class StateMachine extends Http2StreamBase {
    public StateMachine(long startTime, long endTime, int count, int channel, byte kind) {
        super(startTime, endTime, count, channel, kind);
    }

    /** Takes all bytes from index on; returns the index after them. */
    @Override
    public int parse(byte[] data, int index) {
        if (data == null) {
            return index;
        }
        // Math.max keeps the index from moving back once past the end: a 10-byte array at index 4
        // returns 10.
        return Math.max(index, data.length);
    }
}
