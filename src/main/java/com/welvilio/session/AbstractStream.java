/*
 * Base for a per-session record channel: it keeps the owning NetworkSession and a one-shot active
 * flag, hands finished inbound and outbound events to the session, and returns the inbound and
 * outbound fields as its primary and secondary events. Two static helpers move a read offset past
 * padding bytes.
 */
package com.welvilio.session;

import com.welvilio.buffer.RecordChannel;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.protocol.ByteMarks;

public abstract class AbstractStream implements RecordChannel {

	private NetworkSession session = null;
	private boolean active = true;	

	/**
	 * Returned by getPrimaryEvent and getSecondaryEvent; NetworkSession.setOrphanHandled sets
	 * outbound to null.
	 */
	public Http2StreamBase inbound = null;
	public Http2StreamBase outbound = null;

	public AbstractStream(NetworkSession session) {
		this.session = session;
	}

	public final NetworkSession getSession() {
		return session;
	}
	
	public final boolean getActive() {
	    return active;
	}

	/**
	 * Clears the active flag. StreamProcessor relies on this so that only the first frame it
	 * dispatches is not counted as a further record.
	 */
	public final void deactivate(boolean closed) {
	    this.active = false;
	}

	/**
	 * Does nothing when the session or the event is null.
	 */
	public final void notifyInbound(Http2StreamBase event) {
		if (this.session != null && event != null) {
			this.session.addPrimaryEvent(event);
		}
	}

	public void notifyOutbound(Http2StreamBase event) {
		if (this.session != null && event != null) {
			this.session.addSecondaryEvent(event);
		}
	}

	/**
	 * Returns the index of the first non-zero byte at or after off, or buf.length: {0,0,7} from 0
	 * gives 2. A null buffer returns off unchanged.
	 */
	public static int skipZeroBytes(byte[] buf, int off) {
		if (buf == null) {
			return off;
		}
		for (; off < buf.length; ) {
			byte b = buf[off];
			if (b == '\0') {
				off += 1;
				ConfigHelper.logInfo("处理完整数据结尾多余的空字符.");
			}
			else {
				break;
			}
		}
		return off;
	}

	/**
	 * Skips every byte until one equals startBytes[0] or startBytes[1], so the result is where the
	 * next message may begin, or buf.length; each skipped byte logs one info line.
	 */
	public static int skipTrailingJunk(byte[] buf, int off) {
		if (buf == null) {
			return off;
		}
		for (; off < buf.length; ) {
			byte b = buf[off];

			if (b == '\0') {
				off += 1;
				ConfigHelper.logInfo("处理响应数据末尾多余字符.");
			}
			else if (b == ByteMarks.ignoredBytes[0] || b == ByteMarks.ignoredBytes[1]) {
				off += 1;
				ConfigHelper.logInfo("处理响应数据末尾多余字符.");
			}
			else if (b == ByteMarks.startBytes[0] || b == ByteMarks.startBytes[1]) {
				break;
			}
			else {
				off += 1;
				ConfigHelper.logInfo("处理响应数据末尾多余字符.");
			}
		}
		return off;
	}
	
	@Override
	public final Http2StreamBase getPrimaryEvent() {
		return inbound;
	}
	
	@Override
	public final Http2StreamBase getSecondaryEvent() {
		return outbound;
	}
}
