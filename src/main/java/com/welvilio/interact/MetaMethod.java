/*
 * Holds one timed span: the class and method called, the calling thread's name, id and type, an
 * optional request URL, a kind, and start and end uptimes in milliseconds. A span is created on
 * the caller's thread, and its times are set later on the controller's worker thread. The static
 * last-method timestamp is shared by all spans, and SamplerState reads it to detect idle periods.
 */
package com.welvilio.interact;

import android.os.Parcel;
import android.os.Parcelable;

public final class MetaMethod implements Parcelable {
	public static String ON_CREATE;
	public static String ON_CREATE_VIEW;
	public static String ON_RESUME;
	public static String ON_START;
	/**
	 * Set from the start or end of spans with a kind other than 0. While it is still 0,
	 * sampleIfNeeded takes no samples.
	 */
	private static long lastMethodTimestamp;
	private String className;
	private long endTime;
	private int kind;
	private String methodName;
	private String requestUrl;
	private int threadId;
	private String threadName;
	private int threadType;
	private long startTime;

	static {
		ON_CREATE = "onCreate";
		ON_START = "onStart";
		ON_RESUME = "onResume";
		ON_CREATE_VIEW = "onCreateView";
	}

	/**
	 * Arguments are stored as given. The collector passes an empty string, not null, when there is
	 * no URL.
	 */
	public MetaMethod(String className, String methodName, String threadName,
			String requestUrl, int threadId, int threadType, int kind) {
		super();
		this.className = "";
		this.methodName = "";
		this.threadName = "";
		this.requestUrl = "";
		this.threadId = 0;
		this.threadType = 0;
		this.kind = 0;
		this.startTime = 0L;
		this.endTime = 0L;

		this.className = className;
		this.methodName = methodName;

		this.threadName = threadName;
		this.requestUrl = requestUrl;
		this.threadId = threadId;
		this.threadType = threadType;
		this.kind = kind;
	}

	public static long getLastMethodTimestamp() {
		return MetaMethod.lastMethodTimestamp;
	}

	public static void setLastMethodTimestamp(long lastTimestamp) {
		MetaMethod.lastMethodTimestamp = lastTimestamp;
	}

	public final String getClassName() {
		return this.className;
	}

	public final int getKind() {
		return this.kind;
	}

	public final void setEndTime(long end) {
		this.endTime = end;
	}

	public final void setStartTime(long start) {
		this.startTime = start;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final long getEndTime() {
		return this.endTime;
	}

	public final String getMethodName() {
		return this.methodName;
	}

	public final String getThreadName() {
		return this.threadName;
	}

	public final int getThreadId() {
		return this.threadId;
	}

	public final int getThreadType() {
		return this.threadType;
	}

	public final String getRequestUrl() {
		return this.requestUrl;
	}

	/**
	 * Examples with method onCreate: "com.app.Main" gives "Main/onCreate", "Main" gives
	 * "Main/onCreate", and "a-b" gives just "onCreate".
	 */
	public final String getDisplayName() {
		if (!this.className.contains(".")) {
			if (!this.className.contains("-")) {
				return this.className + "/" + this.methodName;
			}
			return this.methodName;
		}
		// use only the simple class name of a qualified name
		String[] parts = this.className.split("\\.");
		return parts[parts.length - 1] + "/" + this.methodName;
	}

	@Override
	public final String toString() {
		return this.getClass().getSimpleName() + "{" + this.className + "_" + this.methodName + "_"
				+ this.threadName + "_" + this.threadId + "_" + this.threadType + "_" + this.startTime + "_"
				+ this.endTime + "}";
	}

	/**
	 * The fields are written in a fixed order, and anything that reads this parcel must use the
	 * same order.
	 */
	@Override
	public final void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.className);
		dest.writeString(this.methodName);
		dest.writeString(this.threadName);
		dest.writeString(this.requestUrl);
		dest.writeLong(this.startTime);
		dest.writeLong(this.endTime);
		dest.writeInt(this.threadId);
		dest.writeInt(this.threadType);
		dest.writeInt(this.kind);
	}

	@Override
	public final int describeContents() {

		return 0;
	}

}
