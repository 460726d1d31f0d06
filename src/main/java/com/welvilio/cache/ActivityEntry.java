/*
 * Mutable record of one timed page visit; times come from AgentConfig.uptimeUs() and reported
 * marks whether a drain has already emitted it.
 */
package com.welvilio.cache;

final class ActivityEntry {
	long startTimeUs;
	long endTimeUs;
	String activityId;
	String activityName;
	boolean reported;// 是否已经上报

	/**
	 * The queue argument is not stored.
	 */
	ActivityEntry(ActivityQueue queue) {
		startTimeUs = 0;
		endTimeUs = 0;
		activityId = "";
		activityName = "";
		reported = false;
	}
}
