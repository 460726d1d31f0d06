/*
 * Turns DNS and socket event data into record beans, collects them in one shared
 * NetResultBackupBean, and on saveToFile appends that collection to a file as JSON, then empties
 * it. Callers reach the single instance through getInstance. Its three event methods are
 * synchronized on it, so appends and a save never overlap.
 */
package com.welvilio.agent.android.net.backup;

import com.google.gson.Gson;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;

import java.io.File;
import java.io.FileWriter;

public final class NetBackupManager {
	private NetResultBackupBean backupBean = new NetResultBackupBean();
	public static boolean enabled;
	
	public static NetBackupManager getInstance(){
		return InstanceHolder.instance;
	}
	
	public final synchronized void appendDnsEvent(DnsEventData dns) {
		NetRecordBean record = new NetRecordBean();
		// Type 0 goes with a record that carries only the DNS bean; socket records use 1.
		record.setmType(0);
		
		PB_DnsEventDataBean dnsBean = new PB_DnsEventDataBean();
		
		dnsBean.setmStartSec(dns.getStart_sec());
		dnsBean.setmStartUsec(dns.getStart_usec());
		dnsBean.setmEndSec(dns.getEnd_sec());
		dnsBean.setmEndUsec(dns.getEnd_usec());
		dnsBean.setmErrCode(dns.getErrCode());
		String errMsg = dns.getErrMsg();
		// A missing message is stored as an empty string.
		dnsBean.setmErrMsg(errMsg == null ? "" : errMsg);
		dnsBean.setmHostname(dns.getHostname());
		dnsBean.setmIp(dns.getIp());
		dnsBean.setmPid(dns.getPid());
		dnsBean.setmTid(dns.getTid());
		dnsBean.setmType(dns.getType());
		
		record.setmDnsMsg(dnsBean);
		
		backupBean.append(record);
	}
	
	public final synchronized void appendSocketEvent(SocketEventData socket){
		NetRecordBean record = new NetRecordBean();
		record.setmType(1);
		
		PB_SocketEventDataBean socketBean = new PB_SocketEventDataBean();
		
		socketBean.setmStartSec(socket.getStart_sec());
		socketBean.setmStartUsec(socket.getStart_usec());
		socketBean.setmEndSec(socket.getEnd_sec());
		socketBean.setmEndUsec(socket.getEnd_usec());
		socketBean.setmErrCode(socket.getErrCode());
		socketBean.setmPid(socket.getPid());
		socketBean.setmTid(socket.getTid());
		socketBean.setmType(socket.getType());
		byte[] content = socket.getContent();
		// Null content becomes an empty array, so content is never null on this path.
		socketBean.setmContent(content == null ? new byte[0] : content);
		socketBean.setmLocalIP(socket.getLocalIP());
		socketBean.setmLocalPort(socket.getLocalPort());
		socketBean.setmRemoteIp(socket.getRemoteIP());
		socketBean.setmRemotePort(socket.getRemotePort());
		socketBean.setmS(socket.getSocketId());
		
		record.setmSocketMsg(socketBean);
		
		backupBean.append(record);
	}
	
	// Appends the collected records as JSON to the file, then clears them
	public final synchronized void saveToFile(String fileName) {
		// An empty name writes nothing; a null name throws here, outside the try.
		if(fileName.length() <= 0) return;
		
		File file = new File(fileName);
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
			
			// Append mode: each save adds another JSON object after the earlier ones instead of
			// replacing them.
			FileWriter fw = new FileWriter(file, true);
			fw.write(new Gson().toJson(backupBean));
			fw.flush();
			fw.close();
			
			// Reached only after the write succeeds, so on an exception the records stay for the
			// next save.
			backupBean.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
