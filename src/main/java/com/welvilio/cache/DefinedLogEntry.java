/*
 * One custom log line with its member id and the uptime in microseconds at which it was offered;
 * the queue argument is not kept.
 */
package com.welvilio.cache;

final class DefinedLogEntry {
	@SuppressWarnings("unused")
	DefinedLogEntry(DefinedLogQueue q, long time, String memberId,
			String info) {
		startTimeUs = time;
		this.memberId = memberId;
		defineInfo = info;
	}

	long startTimeUs;

	String memberId;

	String defineInfo;
}
