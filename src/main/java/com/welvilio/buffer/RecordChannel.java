/*
 * Contract for sending typed, timed byte records on a primary and a secondary path, each path with
 * plain and indexed sends and an Http2StreamBase accessor.
 */
package com.welvilio.buffer;

import com.welvilio.transfer.Http2StreamBase;

public interface RecordChannel {

    Http2StreamBase getPrimaryEvent ();

    void sendRecord (int type, long startTime, long baseTime, byte[] data);

    void sendRecordAt (int type, long startTime, long baseTime, byte[] data, int index);

    Http2StreamBase getSecondaryEvent ();

    void sendSecondaryRecord (int type, long startTime, long baseTime, byte[] data);

    void sendSecondaryRecordAt (int type, long startTime, long baseTime, byte[] data, int index);
}
