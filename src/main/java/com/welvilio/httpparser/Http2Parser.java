/*
 * Parses HTTP/2 traffic for a session by skipping any preface at the start of each direction and
 * then passing the remaining bytes to StreamProcessor. Each direction keeps its own counter and
 * done flag, so a preface split across records is skipped piece by piece. createRecord builds a
 * frame object, and createBlock routes a finished frame to the listener with the same stream id in
 * that direction's list. When none matches, it creates one with that direction's HpackDecoder.
 * Both decoders are built over one shared Http2Settings instance.
 */
package com.welvilio.httpparser;

import com.welvilio.hpack.HpackDecoder;
import com.welvilio.hpack.Http2Settings;
import com.welvilio.http2.Http2Frame;
import com.welvilio.http2.Http2Preface;
import com.welvilio.http2.Http2Stream;
import com.welvilio.transfer.Http2FrameBase;
import com.welvilio.transfer.Http2StreamListener;
import com.welvilio.session.NetworkSession;
import com.welvilio.session.StreamProcessor;

import java.util.Iterator;
import java.util.List;

public final class Http2Parser
        extends StreamProcessor {
    /**
     * Settings object shared by both decoders below.
     */
    private Http2Settings hpackContext;
    /**
     * Decoder given to request-side streams; responseFrames is its response-side counterpart.
     */
    private HpackDecoder requestFrames;
    private HpackDecoder responseFrames;
    /**
     * Set only once a whole preface has been skipped; while false, each request record is checked
     * for one again.
     */
    private boolean requestPrefaceDone = false;
    private boolean responsePrefaceDone = false;
    /**
     * Preface bytes already skipped on the request side across records, subtracted from the skip
     * when the rest arrives.
     */
    private int requestPrefaceBytes = 0;
    private int responsePrefaceBytes = 0;

    public Http2Parser(NetworkSession networkSession) {
        super(networkSession);
        this.hpackContext = new Http2Settings();
        this.requestFrames = new HpackDecoder(this.hpackContext);
        this.responseFrames = new HpackDecoder(this.hpackContext);
    }

    // the upgrade protocol is accepted but not used
    public Http2Parser(NetworkSession networkSession, String protocol) {
        super(networkSession);
        this.hpackContext = new Http2Settings();
        this.requestFrames = new HpackDecoder(this.hpackContext);
        this.responseFrames = new HpackDecoder(this.hpackContext);
    }

    @Override
    public final void sendRecord(int channel, long startTime, long endTime, byte[] data) {
        this.sendRecordAt(channel, startTime, endTime, data, 0);
    }

    @Override
    public final void sendRecordAt(int channel, long startTime, long endTime, byte[] data, int offset) {
        if (offset >= data.length) {
            return;
        }
        // number of leading preface bytes to skip before the frames
        int skip = 0;
        // A record that matches no preface keeps skip at 0 and is parsed whole, and the check
        // repeats on the next record.
        if (!this.requestPrefaceDone) {
            boolean matched = false;
            if (Http2Preface.containsClientPrefaceAt(data, offset)) {
                // With nothing counted yet, this match skips 24 bytes; after 10 were counted
                // earlier, it skips 14.
                skip = 24 - this.requestPrefaceBytes;
                matched = true;
            } else {
                matched = Http2Preface.containsSettingsPrefaceAt(data, offset);
                if (matched) {
                    byte[] preface = Http2Preface.PREFACE;
                    skip = 18 - this.requestPrefaceBytes;
                }
            }
            if (matched && skip > 0) {
                // A record no longer than the remaining skip is swallowed entirely: 10 bytes
                // against a skip of 24 add 10 to the counter and return. The flag is set only when
                // the record ends exactly at the preface end.
                if (data.length - offset <= skip) {
                    this.requestPrefaceBytes += data.length - offset;
                    if (data.length - offset == skip) {
                        this.requestPrefaceDone = true;
                    }
                    return;
                }
                // A longer record skips just the rest of the preface; for example, 30 bytes at
                // offset 0 hand bytes from index 24 to the superclass.
                this.requestPrefaceBytes += skip;
                this.requestPrefaceDone = true;
            }
        }
        super.sendRecordAt(channel, startTime, endTime, data, offset + skip);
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
        // number of leading preface bytes to skip before the frames
        int skip = 0;
        // Same preface handling as the request side, with its own counter and flag.
        if (!this.responsePrefaceDone) {
            boolean matched = false;
            if (Http2Preface.containsClientPrefaceAt(data, offset)) {
                skip = 24 - this.responsePrefaceBytes;
                matched = true;
            } else {
                matched = Http2Preface.containsSettingsPrefaceAt(data, offset);
                if (matched) {
                    byte[] preface = Http2Preface.PREFACE;
                    skip = 18 - this.responsePrefaceBytes;
                }
            }
            if (matched && skip > 0) {
                if (data.length - offset <= skip) {
                    this.responsePrefaceBytes += data.length - offset;
                    if (data.length - offset == skip) {
                        this.responsePrefaceDone = true;
                    }
                    return;
                }
                this.responsePrefaceBytes += skip;
                this.responsePrefaceDone = true;
            }
        }
        super.sendSecondaryRecordAt(channel, startTime, endTime, data, offset + skip);
    }

    @Override
    public final Http2FrameBase createRecord(long startTime, long endTime, int channel) {
        // While active the frame gets the session's handler count, otherwise 0.
        if (this.getActive()) {
            return new Http2Frame(startTime, endTime, this.getSession().getHandlerCount(), channel);
        }
        return new Http2Frame(startTime, endTime, 0, channel);
    }

    @Override
    public final Http2StreamListener createBlock(boolean request, Http2FrameBase http2FrameBase) {
        // Missing or unfinished frames produce no listener, and the caller gets null.
        if (http2FrameBase == null || !http2FrameBase.isDone()) {
            return null;
        }
        List<Http2StreamListener> list = request ? this.getInboundBlocks() : this.getOutboundBlocks();
        Http2StreamListener http2StreamListener = null;
        if (http2FrameBase != null && list != null) {
            Iterator<Http2StreamListener> iterator = list.iterator();
            while (iterator.hasNext()) {
                Http2StreamListener candidate = iterator.next();

                // A candidate is taken only when its stream id equals the frame's, and for a
                // stream id of 0 or less, finished candidates are also passed over. A frame on
                // stream 3 with listeners for 1 and 3 goes to the listener for 3.
                if (http2FrameBase.getStreamId() <= 0 && candidate.isFinished() || http2FrameBase.getStreamId() != candidate.getStreamId()) continue;
                http2StreamListener = candidate;
                break;
            }
        }
        if (http2StreamListener == null) {
            if (http2FrameBase == null) {
                http2StreamListener = null;
            } else {
                // A new listener takes this frame's length, times and stream id, and gets this
                // direction's decoder so each side's header blocks are decoded with that side's
                // state.
                int length = http2FrameBase.getLength();
                long startTime = http2FrameBase.getStartTime();
                long endTime = http2FrameBase.getEndTime();
                int streamId = http2FrameBase.getStreamId();
                HpackDecoder decoder = request ? this.requestFrames : this.responseFrames;
                http2StreamListener = new Http2Stream(request, decoder, startTime, endTime, length, streamId);
            }
            // Added to the direction's list so later frames of the same stream find it.
            list.add(http2StreamListener);

        }
        // The frame is applied to the listener whether it was found or just created.
        http2StreamListener.handleFrame(http2FrameBase);
        return http2StreamListener;
    }
}
