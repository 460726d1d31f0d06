/*
 * Created by NetworkSession.addChunk, one per chunk, and kept in its chunks list.
 */
package com.welvilio.session;

public final class TimedChunk {	

	public TimedChunk(long lastTime, int size, byte[] buf, int off) {
		
	}
}
