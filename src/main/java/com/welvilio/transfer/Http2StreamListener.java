package com.welvilio.transfer;

public interface Http2StreamListener {

	/**
	 * 处理frame
	 */
	void handleFrame(Http2FrameBase inStream);

	/**
	 * True when the block is complete enough to be passed to the session.
	 */
	boolean isReady();

	int getStreamId();

	boolean isFinished();

	boolean isClosed();

	String getHeaderDump();

	int getStatusCode();
}
