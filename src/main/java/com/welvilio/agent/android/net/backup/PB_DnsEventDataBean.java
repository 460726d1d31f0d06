/*
 * Carries one DNS event's start and end times, process and thread ids, error code and message,
 * type, hostname, ip and a background flag as plain fields with getters and setters.
 */
package com.welvilio.agent.android.net.backup;

public class PB_DnsEventDataBean {
	/**
	 * Each time is held as two ints, copied unchanged from the event's _sec and _usec values.
	 */
	private int mStartSec;
	private int mStartUsec;
	private int mEndSec;
	private int mEndUsec;
	private int mPid;
	private int mTid;
	private int mErrCode;
	private int mType;
	/**
	 * Hostname and ip are copied from the event with no null check.
	 */
	private String mHostname;
	private String mIp;
	/**
	 * NetBackupManager stores an empty string here when the event has no message.
	 */
	private String mErrMsg;
	/**
	 * NetBackupManager never sets this, so records it builds keep false.
	 */
	private boolean mBackground;
	
	public PB_DnsEventDataBean() {}
	
	/**
	 * Takes the fields in declaration order; the manager uses the no-arg constructor and setters
	 * instead.
	 */
	public PB_DnsEventDataBean(int start_sec, int start_usec,
			int end_sec, int end_usec, int pid, int tid, int errCode,
			int type, String hostname, String ip, String errMsg,
			boolean background) {
		mStartSec = start_sec;
		mStartUsec = start_usec;
		mEndSec = end_sec;
		mEndUsec = end_usec;
		mPid = pid;
		mTid = tid;
		mErrCode = errCode;
		mType = type;
		mHostname = hostname;
		mIp = ip;
		mErrMsg = errMsg;
		mBackground = background;
	}

	public int getmStartSec() {
		return mStartSec;
	}

	public void setmStartSec(int mStartSec) {
		this.mStartSec = mStartSec;
	}

	public int getmStartUsec() {
		return mStartUsec;
	}

	public void setmStartUsec(int mStartUsec) {
		this.mStartUsec = mStartUsec;
	}

	public int getmEndSec() {
		return mEndSec;
	}

	public void setmEndSec(int mEndSec) {
		this.mEndSec = mEndSec;
	}

	public int getmEndUsec() {
		return mEndUsec;
	}

	public void setmEndUsec(int mEndUsec) {
		this.mEndUsec = mEndUsec;
	}

	public int getmPid() {
		return mPid;
	}

	public void setmPid(int mPid) {
		this.mPid = mPid;
	}

	public int getmTid() {
		return mTid;
	}

	public void setmTid(int mTid) {
		this.mTid = mTid;
	}

	public int getmErrCode() {
		return mErrCode;
	}

	public void setmErrCode(int mErrCode) {
		this.mErrCode = mErrCode;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmHostname() {
		return mHostname;
	}

	public void setmHostname(String mHostname) {
		this.mHostname = mHostname;
	}

	public String getmIp() {
		return mIp;
	}

	public void setmIp(String mIp) {
		this.mIp = mIp;
	}

	public String getmErrMsg() {
		return mErrMsg;
	}

	public void setmErrMsg(String mErrMsg) {
		this.mErrMsg = mErrMsg;
	}

	public boolean ismBackground() {
		return mBackground;
	}

	public void setmBackground(boolean mBackground) {
		this.mBackground = mBackground;
	}

	/**
	 * Labels use the constructor's parameter names, while Gson output uses the m-prefixed field
	 * names.
	 */
	@Override
	public String toString() {
		return "PB_DnsEventData [start_sec=" + mStartSec + ", start_usec=" + mStartUsec
				+ ", end_sec=" + mEndSec + ", end_usec=" + mEndUsec + ", pid=" + mPid
				+ ", tid=" + mTid + ", errCode=" + mErrCode + ", type=" + mType + ", hostname="
				+ mHostname + ", ip=" + mIp + ", errMsg=" + mErrMsg + ", background="
				+ mBackground + "]";
	}
	
}
