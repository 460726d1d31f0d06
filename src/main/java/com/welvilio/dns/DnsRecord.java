package com.welvilio.dns;

import com.welvilio.buffer.RequestContext;
import com.welvilio.buffer.TimedRecord;
import com.welvilio.devicestate.DeviceMonitor;

import java.util.List;

/**
 * One DNS lookup (record type 1): times in microseconds on the agent's clock, the addresses
 * "@"-joined, the CNAME chain, and the network at the time of the lookup.
 */
public final class DnsRecord extends TimedRecord {
    private final String domain;
    private final String ipList;
    private final List<String> cnameList;
    private final int errorCode;
    private final boolean background;
    private final Long monitorTime;
    private final RequestContext netSnapshot;

    public DnsRecord(String domain, long startTimeUs, long endTimeUs, String ipList, List<String> cnameList, int errorCode,
                     boolean background) {
        // startTimeUs fills both time arguments and the duration is end minus start: a lookup from
        // 2000 to 2500 us lasts 500 us.
        super((short) 1, startTimeUs, startTimeUs, endTimeUs - startTimeUs);
        this.domain = domain;
        this.ipList = ipList;
        this.cnameList = cnameList;
        this.errorCode = errorCode;
        this.background = background;
        // Wall-clock milliseconds, unlike the lookup times, which are agent-clock microseconds.
        this.monitorTime = System.currentTimeMillis();
        // The network state is read once, here, so it shows the network when the record was made,
        // not when it is sent.
        this.netSnapshot = new RequestContext(DeviceMonitor.getNetType(), DeviceMonitor.getNetworkStandard(),
                DeviceMonitor.getPingAverage(), DeviceMonitor.getOperatorName());
    }

    public String getDomain() {
        return domain;
    }

    /** Wall-clock ms when the lookup was recorded. */
    public Long getMonitorTime() {
        return monitorTime;
    }

    /**
     * Same value as getDuration(): end minus start, in microseconds.
     */
    public long getDnsTime() {
        return getDuration();
    }

    public String getIpList() {
        return ipList;
    }

    public List<String> getCnameList() {
        return cnameList;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public RequestContext getNetSnapshot() {
        return netSnapshot;
    }

    public boolean isBackground() {
        return background;
    }
}
