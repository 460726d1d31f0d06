/*
 * Holds the ordered list of records that NetBackupManager buffers and serializes.
 */
package com.welvilio.agent.android.net.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetResultBackupBean {
	private List<NetRecordBean> mRecords = new ArrayList<NetRecordBean>();
	
	public NetResultBackupBean() {}
	
	public NetResultBackupBean(NetRecordBean[] records) {
		this();
		// Null or empty input leaves the list empty; otherwise the elements are copied into the
		// bean's own list.
		if(records == null || records.length == 0) return;
		
		mRecords.addAll(Arrays.asList(records));
	}
	
	public NetResultBackupBean(List<NetRecordBean> records) {
		this();
		if(records == null || records.isEmpty()) return;
		
		mRecords.addAll(records);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<NetRecordBean> getRecords() {
		return mRecords;
	}
	
	public synchronized boolean append(NetRecordBean record) {
		// Null records are refused and reported as false.
		if(record == null) return false;
		
		return mRecords.add(record);
	}
	
	public synchronized boolean appendAll(List<NetRecordBean> records) {
		if(records == null || records.isEmpty()) return false;
		
		return mRecords.addAll(records);
	}
	
	/**
	 * Unlike append, this is not synchronized on this bean; the manager calls it inside its own
	 * synchronized save.
	 */
	public void clear() {
		mRecords.clear();
	}
	
	@Override
	public String toString() {
		return "NetResultBackup [records=" + mRecords + "]";
	}
}
