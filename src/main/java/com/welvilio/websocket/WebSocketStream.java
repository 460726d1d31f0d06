package com.welvilio.websocket;

import com.welvilio.transfer.Http2FrameBase;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.transfer.Http2StreamListener;

/**
 * One WebSocket message, or one control frame, of one direction: it collects the frames up to
 * the one with FIN set. A close frame gives the close code (1005 when it carries none).
 */
public final class WebSocketStream extends Http2StreamBase implements Http2StreamListener {
    private ControlFrame controlFrame;
    private int closeCode;

    public WebSocketStream(boolean outbound, Http2FrameBase frame) {
        super(frame.getStartTime(), frame.getEndTime(), 0, 0, (byte) 2);
    }

    @Override
    public void handleFrame(Http2FrameBase frame) {
        WebSocketFrame wsFrame = (WebSocketFrame) frame;
        setEndTime(wsFrame.getEndTime());
        // Advances by the payload length of each frame in the message.
        advancePosition(wsFrame.getLength());
        addCount(wsFrame.getFrameCount());
        if (wsFrame.isKnownType()) {
            controlFrame = new ControlFrame(wsFrame.getOpcode());
            if (controlFrame.isClose()) {
                byte[] payload = wsFrame.getControlPayload();
                // The code is read big-endian from the first two payload bytes: 0x03 0xE8 gives
                // 1000. Fewer than 2 bytes gives 1005.
                closeCode = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
            }
        }
        if (wsFrame.isFin()) {
            // Only FIN ends the stream; a data frame without it waits for continuation frames.
            setState((byte) -1);
        }
    }

    @Override
    public boolean isReady() {
        return isDone();
    }

    @Override
    public boolean isFinished() {
        return isDone();
    }

    @Override
    public boolean isClosed() {
        return controlFrame != null && controlFrame.isClose();
    }

    @Override
    public int getStreamId() {
        return 0;
    }

    @Override
    public String getHeaderDump() {
        return null;
    }

    @Override
    public int getStatusCode() {
        // 0 for any stream that got no close frame.
        return closeCode;
    }

    public int getCloseCode() {
        return closeCode;
    }

    public ControlFrame getControlFrame() {
        return controlFrame;
    }
}
