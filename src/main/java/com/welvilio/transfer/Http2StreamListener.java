package com.welvilio.transfer;

public interface Http2StreamListener {

	/**
	 * 处理frame
	 */
	void process(Http2FrameBase inStream);

	/**
	 * True when the listener can accept frames through process.
	 */
	boolean isReady();

	int getCount();
}
