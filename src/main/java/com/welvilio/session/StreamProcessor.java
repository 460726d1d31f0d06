/*
 * Parser base that turns the raw bytes of each direction into frames and finished blocks. All four
 * send methods lead into dispatchPacket with a direction flag, true for inbound. It resumes the
 * newest unfinished frame of that direction or creates one through createRecord, then lets the
 * frame parse from the offset. A finished frame becomes a block through createBlock, and a ready
 * block is handed to the session. Bytes the frame leaves unused are sent again through the
 * session's handler, so one buffer can yield several frames.
 */
package com.welvilio.session;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.transfer.Http2FrameBase;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.transfer.Http2StreamListener;

import java.util.ArrayList;
import java.util.List;

public abstract class StreamProcessor extends AbstractStream {

    private List<Http2StreamListener> inboundBlocks = null;
    private List<Http2StreamListener> outboundBlocks = null;

    private List<Http2FrameBase> inboundChunks = null;
    private List<Http2FrameBase> outboundChunks = null;

    public StreamProcessor(NetworkSession session) {
        super(session);
    }

    @Override
    public void sendRecord(int index, long startTime, long endTime, byte[] data) {
        this.sendRecordAt(index, startTime, endTime, data, 0);
    }

    @Override
    public void sendRecordAt(int index, long startTime, long endTime, byte[] data, int off) {
        this.dispatchPacket(true, index, startTime, endTime, data, off);
    }

    @Override
    public void sendSecondaryRecord(int index, long startTime, long endTime, byte[] data) {
        this.sendSecondaryRecordAt(index, startTime, endTime, data, 0);
    }

    @Override
    public void sendSecondaryRecordAt(int index, long startTime, long endTime, byte[] data, int off) {
        this.dispatchPacket(false, index, startTime, endTime, data, off);
    }

    private void dispatchPacket(boolean clientFlag, int sourcePort, long startTime, long endTime, byte[] data, int off) {
        // Ends the re-sending of leftovers once everything is consumed; a null data array throws
        // here, since its length is read first.
        if (off >= data.length) {
            return;
        }
        Http2FrameBase frame = null;
        if (clientFlag) {
            frame = findLastIncomplete(this.getInboundChunks());
        }
        else {
            frame = findLastIncomplete(this.getOutboundChunks());
        }
        if (frame == null) {
            // A new inbound frame starts at startTime, but an outbound one starts at endTime.
            frame = this.createRecord(clientFlag ? startTime : endTime, endTime, sourcePort);
            if (clientFlag) {
                List<Http2FrameBase> frames = this.getInboundChunks();
                if (!frames.contains(frame)) {
                    frames.add(frame);
                }
            }
            else {
                List<Http2FrameBase> frames = this.getOutboundChunks();
                if (!frames.contains(frame)) {
                    frames.add(frame);
                }
            }
        }
        else {
            frame.setEndTime(endTime);
        }
        // parse returns the index up to which bytes were used; that index is compared with
        // data.length and becomes the next offset.
        int consumedBytes = frame.parse(off, data);
        // Only the first frame dispatched on this stream is not counted as a further record.
        if (this.getActive()) {
            this.deactivate(false);
        }
        else {
            frame.incrementFrameCount(1);
        }
        if (frame.isDone()) {
            Http2StreamListener result = this.createBlock(clientFlag, frame);
            // A block that is not ready is built but never reported.
            if (result.isReady()) {
                if (clientFlag) {
                    this.notifyInbound((Http2StreamBase) result);
                }
                else {
                    this.notifyOutbound((Http2StreamBase) result);
                }
            }
        }
        // Leftovers go back through session.handler, which may differ from this parser, with
        // endTime as both times: with 100 bytes and 60 consumed, parsing resumes at offset 60.
        if (consumedBytes < data.length) {
            if (consumedBytes < data.length) {
                if (clientFlag) {
                    this.getSession().handler.sendRecordAt(sourcePort, endTime, endTime, data, consumedBytes);
                }
                else {
                    this.getSession().handler.sendSecondaryRecordAt(sourcePort, endTime, endTime, data, consumedBytes);
                }
            }
            else {
                ConfigHelper.logInfo("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
            }
        }
    }

    public final List<Http2StreamListener> getInboundBlocks() {
        if (this.inboundBlocks == null) {
            this.inboundBlocks = new ArrayList();
        }
        return this.inboundBlocks;
    }

    public final List<Http2StreamListener> getOutboundBlocks() {
        if (this.outboundBlocks == null) {
            this.outboundBlocks = new ArrayList();
        }
        return this.outboundBlocks;
    }

    private List<Http2FrameBase> getInboundChunks() {
        if (this.inboundChunks == null) {
            this.inboundChunks = new ArrayList();
        }
        return this.inboundChunks;
    }

    private List<Http2FrameBase> getOutboundChunks() {
        if (this.outboundChunks == null) {
            this.outboundChunks = new ArrayList();
        }
        return this.outboundChunks;
    }

    /**
     * Scans from the newest frame backwards, so an older unfinished frame is resumed only when
     * every newer one is done.
     */
    private static Http2FrameBase findLastIncomplete(List<Http2FrameBase> set) {
        if (set == null) {
            return null;
        }
        for (int i = set.size() - 1; i >= 0; --i) {
            Http2FrameBase b = set.get(i);
            if (!b.isDone()) {
                return b;
            }
        }
        return null;
    }

    /**
     * channel receives the packet index given to the send methods.
     */
    public abstract Http2FrameBase createRecord(long startTime, long endTime, int channel);

    public abstract Http2StreamListener createBlock(boolean clientFlag, Http2FrameBase record);
}
