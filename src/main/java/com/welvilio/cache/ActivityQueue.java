/*
 * Tracks one open custom page visit at a time and, when it ends, moves it onto a concurrent queue
 * that DataReporter later drains. beginActivity fills the open entry, and endActivity or
 * endCurrentActivity stamps its end time and enqueues it. getActivities exposes the live queue
 * itself, not a copy.
 */
package com.welvilio.cache;

import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ActivityQueue extends StoreBase {
	private Logger logger = null;// 日志记录器

	private ActivityEntry currentActivity = null;// 当前Activity对象

	private Queue<ActivityEntry> activities = null;// Activity事件队列

	// 供持有类创建单例
	ActivityQueue(byte unused) {
		this();
	}

	private ActivityQueue() {
		logger = LogManager.getDelegate();
		activities = new ConcurrentLinkedQueue<ActivityEntry>();
	}

	/**
	 * Reuses the open entry if one exists, so a second begin without an end overwrites the earlier
	 * visit instead of queueing it. A null or empty name is rejected with false.
	 */
	public final boolean beginActivity(String activityId, String activityName) {
		if (activityName == null || activityName.length() <= 0)
			return false;
		if (currentActivity == null) {
			currentActivity = new ActivityEntry(this);
		}

		currentActivity.startTimeUs = AgentConfig.uptimeUs();
		currentActivity.activityName = activityName;
		currentActivity.activityId = activityId;
		currentActivity.reported = false;
		return true;
	}

	public final boolean endActivity(String activityName) {
		if (activityName == null || activityName.length() <= 0)
			return false;

		if (currentActivity == null) {
			return false;
		}

		// An end for a different name is logged and ignored, and the open entry stays open.
		if (!activityName.equals(currentActivity.activityName)) {
			logger.severe(activityName + " != " + currentActivity.activityName);
			return false;
		}

		currentActivity.endTimeUs = AgentConfig.uptimeUs();

		boolean result = activities.offer(currentActivity);
		// Clearing the reference matters: the queued object must not be reused by the next
		// beginActivity, which would overwrite fields of an entry still waiting to be drained.
		currentActivity = null;
		return result;
	}

	/**
	 * Closes whatever visit is open, regardless of its name, and returns false when none is open.
	 */
	public final boolean endCurrentActivity() {
		if (currentActivity != null) {
			currentActivity.endTimeUs = AgentConfig.uptimeUs();

			boolean result = activities.offer(currentActivity);
			currentActivity = null;
			return result;
		}

		return false;
	}

	public final Queue<ActivityEntry> getActivities() {
		return activities;
	}
}
