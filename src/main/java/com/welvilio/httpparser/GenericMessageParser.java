/*
 * Tracks one pending request parser and one pending response parser per session for traffic with
 * no specific parser. Each record goes to a StateMachine for its direction, and a record from one
 * direction first closes out any half-parsed message of the other. Each call parses from the given
 * offset and reports the stream once it is done. Any leftover bytes go back to the session's
 * current handler, so a further message in the same record is parsed from its own start.
 */
package com.welvilio.httpparser;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.message.StateMachine;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.session.AbstractStream;
import com.welvilio.session.NetworkSession;

public final class GenericMessageParser
        extends AbstractStream {
    public GenericMessageParser(NetworkSession networkSession) {
        super(networkSession);
    }

    @Override
    public final void sendRecord(int channel, long startTime, long endTime, byte[] data) {
        this.sendRecordAt(channel, startTime, endTime, data, 0);
    }

    @Override
    public final void sendRecordAt(int channel, long startTime, long endTime, byte[] data, int offset) {
        // Nothing is left to read when the array is empty or the offset is already at or past the
        // end.
        if (offset >= data.length) {
            return;
        }
        // A new request ends the pending response: it is marked with state -1, reported and
        // dropped, so the next response starts a fresh machine.
        if (this.outbound != null) {
            this.outbound.setState((byte)-1);
            this.notifyOutbound(this.outbound);
            this.outbound = null;
        }
        Http2StreamBase stream = this.inbound;
        if (stream == null) {
            this.inbound = this.createStateMachine(startTime, endTime, channel);

        }
        stream = this.inbound;
        // As on the response side, this parse call is given the offset.
        int parsed = stream.parse(data, offset);
        // parse returns the index where it stopped; for example, offset 10 and a return of 40
        // advance the position by 30.
        if (parsed != offset) {
            stream.advancePosition(parsed - offset);
        }
        // Only the first record after activation clears the active flag; later records increment
        // the stream's count instead.
        if (this.getActive()) {
            this.deactivate(false);
        } else {
            stream.addCount(1);
        }
        if (stream.isDone()) {
            this.notifyInbound(stream);
            this.inbound = null;
        }
        int length = data.length;
        // For a 50-byte record with parsing stopped at 40, the remaining bytes, starting at the
        // skip helper's index, go back through the session's handler with endTime as both times.
        if (parsed < length) {
            int next = skipZeroBytes(data, parsed);
            if (next < length){
                this.getSession().getHandler().sendRecordAt(channel, endTime, endTime, data, next);
            } else {
                ConfigHelper.logInfo("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
            }
        }
    }

    @Override
    public final void sendSecondaryRecord(int channel, long startTime, long endTime, byte[] data) {
        this.sendSecondaryRecordAt(channel, startTime, endTime, data, 0);
    }

    @Override
    public final void sendSecondaryRecordAt(int channel, long startTime, long endTime, byte[] data, int offset) {
        if (offset >= data.length) {
            return;
        }
        if (this.inbound != null) {
            this.inbound.setState((byte)-1);
            this.notifyInbound(this.inbound);
            this.inbound = null;
        }
        Http2StreamBase stream = this.outbound;
        if (stream == null) {
            // Unlike the request side, the machine starts with endTime as its start time too.
            this.outbound = this.createStateMachine(endTime, endTime, channel);

        }
        stream = this.outbound;
        int parsed = stream.parse(data, offset);
        if (parsed != offset) {
            stream.advancePosition(parsed - offset);
        }
        if (this.getActive()) {
            this.deactivate(false);
        } else {
            stream.addCount(1);
        }
        if (stream.isDone()) {
            this.notifyOutbound(stream);
            this.outbound = null;
        }
        int length = data.length;
        if (parsed < length) {
            int next = skipTrailingJunk(data, parsed);
            if (next < length){
                // Leftover response bytes keep the original startTime, unlike the request side.
                this.getSession().getHandler().sendSecondaryRecordAt(channel, startTime, endTime, data, next);
            } else {
                ConfigHelper.logInfo("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
            }
        }
    }

    /**
     * The handler count is the session's count while active and 1 otherwise.
     */
    private StateMachine createStateMachine(long startTime, long endTime, int channel) {
        int handlerCount = this.getActive() ? this.getSession().getHandlerCount() : 1;
        return new StateMachine(startTime, endTime, handlerCount, channel, (byte)5);
    }
}
