/*
 * Parses WebSocket traffic by building a WebSocketFrame for each record and turning each finished
 * frame into a WebSocketStream listener. A frame of known type always gets a fresh listener that
 * is not kept in the direction's list. Any other frame goes to the newest unfinished listener in
 * that list, or starts a new listener that is kept.
 */
package com.welvilio.httpparser;

import com.welvilio.transfer.Http2FrameBase;
import com.welvilio.transfer.Http2StreamListener;
import com.welvilio.session.NetworkSession;
import com.welvilio.session.StreamProcessor;
import com.welvilio.websocket.WebSocketFrame;
import com.welvilio.websocket.WebSocketStream;

import java.util.List;

public final class WebSocketParser
        extends StreamProcessor {
    public WebSocketParser(NetworkSession networkSession) {
        super(networkSession);
    }

    @Override
    public final Http2FrameBase createRecord(long startTime, long endTime, int channel) {
        // While active the frame gets the session's handler count, otherwise 0.
        if (this.getActive()) {
            return new WebSocketFrame(channel, startTime, endTime, this.getSession().getHandlerCount());
        }
        return new WebSocketFrame(channel, startTime, endTime, 0);
    }

    private static Http2StreamListener createStream(boolean outbound, Http2FrameBase http2FrameBase) {
        WebSocketStream webSocketStream = new WebSocketStream(outbound, http2FrameBase);
        return webSocketStream;
    }

    @Override
    public final Http2StreamListener createBlock(boolean request, Http2FrameBase http2FrameBase) {
        if (http2FrameBase == null || !http2FrameBase.isDone()) {
            return null;
        }
        List<Http2StreamListener> list = request ? this.getInboundBlocks() : this.getOutboundBlocks();
        Http2StreamListener http2StreamListener = null;
        if (http2FrameBase.isKnownType()) {
            http2StreamListener = WebSocketParser.createStream(request, http2FrameBase);
        } else {
            // reuse the latest stream that is not finished yet
            if (list != null) {
                // Scanning from the end picks the most recent unfinished listener; with listeners
                // [finished, open, open], the last one is used.
                for (int i = list.size() - 1; i >= 0; --i) {
                    if (list.get(i).isFinished()) continue;
                    http2StreamListener = list.get(i);
                    break;
                }
            }
            if (http2StreamListener == null) {
                http2StreamListener = WebSocketParser.createStream(request, http2FrameBase);
                // Only listeners created here are stored, so later unknown-type frames can join
                // them.
                list.add(http2StreamListener);
            }
        }
        http2StreamListener.handleFrame(http2FrameBase);
        return http2StreamListener;
    }
}
