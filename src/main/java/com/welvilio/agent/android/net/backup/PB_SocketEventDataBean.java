/*
 * Carries one socket event's start and end times, process and thread ids, socket id, error code,
 * type, remote and local address and port, raw content bytes and a background flag. All of these
 * are plain fields with getters and setters.
 */
package com.welvilio.agent.android.net.backup;

import java.util.Arrays;

public class PB_SocketEventDataBean {
	private int mStartSec;
	private int mStartUsec;
	private int mEndSec;
	private int mEndUsec;
	private int mPid;
	private int mTid;
	/**
	 * Holds the socket id taken from the event's getSocketId.
	 */
	private int mS;
	private int mErrCode;
	private int mType;
	/**
	 * Note the differing case, mRemoteIp but mLocalIP; Gson writes these field names as JSON keys.
	 */
	private String mRemoteIp;
	private int mRemotePort;
	private String mLocalIP;
	private int mLocalPort;
	/**
	 * The constructor, setter and getter all pass the array reference through without copying, so
	 * changes to the caller's array show here.
	 */
	private byte[] mContent;
	/**
	 * NetBackupManager never sets this, so its records keep false.
	 */
	private boolean mBackground;
	
	public PB_SocketEventDataBean() {}

	/**
	 * Takes the fields in declaration order; the manager builds beans with the no-arg constructor
	 * and setters instead.
	 */
	public PB_SocketEventDataBean(int start_sec, int start_usec,
			int end_sec, int end_usec, int pid, int tid, int s,
			int errCode, int type, String remoteIp, int remotePort,
			String localIP, int localPort, byte[] content, boolean background) {
		mStartSec = start_sec;
		mStartUsec = start_usec;
		mEndSec = end_sec;
		mEndUsec = end_usec;
		mPid = pid;
		mTid = tid;
		mS = s;
		mErrCode = errCode;
		mType = type;
		mRemoteIp = remoteIp;
		mRemotePort = remotePort;
		mLocalIP = localIP;
		mLocalPort = localPort;
		mContent = content;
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



	public int getmS() {
		return mS;
	}



	public void setmS(int mS) {
		this.mS = mS;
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



	public String getmRemoteIp() {
		return mRemoteIp;
	}



	public void setmRemoteIp(String mRemoteIp) {
		this.mRemoteIp = mRemoteIp;
	}



	public int getmRemotePort() {
		return mRemotePort;
	}



	public void setmRemotePort(int mRemotePort) {
		this.mRemotePort = mRemotePort;
	}



	public String getmLocalIP() {
		return mLocalIP;
	}



	public void setmLocalIP(String mLocalIP) {
		this.mLocalIP = mLocalIP;
	}



	public int getmLocalPort() {
		return mLocalPort;
	}



	public void setmLocalPort(int mLocalPort) {
		this.mLocalPort = mLocalPort;
	}



	/**
	 * Returns the stored array itself. NetBackupManager's path makes it non-null, but the
	 * constructor and setter accept null.
	 */
	public byte[] getmContent() {
		return mContent;
	}



	public void setmContent(byte[] mContent) {
		this.mContent = mContent;
	}



	public boolean ismBackground() {
		return mBackground;
	}



	public void setmBackground(boolean mBackground) {
		this.mBackground = mBackground;
	}



	/**
	 * Arrays.toString prints content as a bracketed list of signed byte values, or null when the
	 * array is null.
	 */
	@Override
	public String toString() {
		return "PB_SocketEventData [start_sec=" + mStartSec + ", start_usec=" + mStartUsec
				+ ", end_sec=" + mEndSec + ", end_usec=" + mEndUsec + ", pid=" + mPid
				+ ", tid=" + mTid + ", s=" + mS + ", errCode=" + mErrCode + ", type=" + mType
				+ ", remoteIp=" + mRemoteIp + ", remotePort=" + mRemotePort
				+ ", localIP=" + mLocalIP + ", localPort=" + mLocalPort + ", content="
				+ Arrays.toString(mContent) + ", background=" + mBackground + "]";
	}

}
