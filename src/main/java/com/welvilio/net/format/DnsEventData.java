package com.welvilio.net.format;

/**
 * One DNS lookup seen by the network hook. Times are CLOCK_MONOTONIC seconds and microseconds;
 * ip holds the resolved addresses "@"-separated.
 */
public class DnsEventData {
    /**
     * Seconds and microseconds are separate fields: 12 s and 500000 us make 12500000 us in total.
     */
    private int start_sec;
    private int start_usec;
    private int end_sec;
    private int end_usec;
    private int pid;
    private int tid;
    private int errCode;
    private int type;
    private String hostname;
    private String ip;
    private String errMsg;
    /**
     * Not set by the constructor; false until setBackground is called.
     */
    private boolean background;

    public DnsEventData(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int errCode, int type,
                        String hostname, String ip, String errMsg) {
        this.start_sec = start_sec;
        this.start_usec = start_usec;
        this.end_sec = end_sec;
        this.end_usec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.errCode = errCode;
        this.type = type;
        this.hostname = hostname;
        this.ip = ip;
        this.errMsg = errMsg;
    }

    public int getStart_sec() { return start_sec; }
    public int getStart_usec() { return start_usec; }
    public int getEnd_sec() { return end_sec; }
    public int getEnd_usec() { return end_usec; }
    public int getPid() { return pid; }
    public int getTid() { return tid; }
    public int getErrCode() { return errCode; }
    public int getType() { return type; }
    public String getHostname() { return hostname; }
    public String getIp() { return ip; }
    public String getErrMsg() { return errMsg; }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }
}
