/*
 * One custom event: its id, name, optional parameter map and the uptime in microseconds at which
 * it was queued.
 */
package com.welvilio.cache;

import java.util.Map;

final class SessionEvent {
	
	String eventId;
	String eventName;
	long startTimeUs;
	Map<String, Object> params;
	
	SessionEvent(SessionQueue queue) {
		eventId = "";
		eventName = "";
		startTimeUs = 0;
	}
}
