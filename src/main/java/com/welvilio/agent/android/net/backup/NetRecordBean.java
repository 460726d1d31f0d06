/*
 * Wraps one network event as an int type plus a DNS bean and a socket bean. NetBackupManager fills
 * only one of the two beans, pairing type 0 with DNS and 1 with socket.
 */
package com.welvilio.agent.android.net.backup;

public class NetRecordBean {
	private int mType;
	private PB_DnsEventDataBean mDnsMsg;
	private PB_SocketEventDataBean mSocketMsg;
	
	public NetRecordBean() {}
	
	/**
	 * Nothing checks the type against which message is non-null.
	 */
	public NetRecordBean(int type, PB_DnsEventDataBean dnsMsg, PB_SocketEventDataBean socketMsg) {
		mType = type;
		mDnsMsg = dnsMsg;
		mSocketMsg = socketMsg;
	}
	
	public int getmType() {
		return mType;
	}
	public void setmType(int mType) {
		this.mType = mType;
	}
	public PB_DnsEventDataBean getmDnsMsg() {
		return mDnsMsg;
	}
	public void setmDnsMsg(PB_DnsEventDataBean mDnsMsg) {
		this.mDnsMsg = mDnsMsg;
	}
	public PB_SocketEventDataBean getmSocketMsg() {
		return mSocketMsg;
	}
	public void setmSocketMsg(PB_SocketEventDataBean mSocketMsg) {
		this.mSocketMsg = mSocketMsg;
	}

	@Override
	public String toString() {
		return "NetRecord [type=" + mType + ", dnsMsg=" + mDnsMsg
				+ ", socketMsg=" + mSocketMsg + "]";
	}

}
