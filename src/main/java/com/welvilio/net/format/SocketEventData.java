package com.welvilio.net.format;

/**
 * One socket event seen by the network hook: type 1 connect (start to end of the handshake),
 * 2 data sent, 3 data received, 4 close. content is a copy of the bytes of a send or receive.
 */
public class SocketEventData {
    public static final int TYPE_CONNECT = 1;
    public static final int TYPE_SEND = 2;
    public static final int TYPE_RECV = 3;
    public static final int TYPE_CLOSE = 4;

    /**
     * Same time fields as DnsEventData: whole seconds plus microseconds.
     */
    private int start_sec;
    private int start_usec;
    private int end_sec;
    private int end_usec;
    private int pid;
    private int tid;
    /**
     * Read through getSocketId.
     */
    private int s;
    private int errCode;
    private int type;
    private String remoteIp;
    private int remotePort;
    private String localIP;
    private int localPort;
    /**
     * Stored and returned as the same array, without a copy.
     */
    private byte[] content;
    /**
     * Not set by the constructor; false until setBackground is called.
     */
    private boolean background;

    public SocketEventData(int start_sec, int start_usec, int end_sec, int end_usec, int pid, int tid, int s, int errCode,
                           int type, String remoteIp, int remotePort, String localIP, int localPort, byte[] content) {
        this.start_sec = start_sec;
        this.start_usec = start_usec;
        this.end_sec = end_sec;
        this.end_usec = end_usec;
        this.pid = pid;
        this.tid = tid;
        this.s = s;
        this.errCode = errCode;
        this.type = type;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.localIP = localIP;
        this.localPort = localPort;
        this.content = content;
    }

    public int getStart_sec() { return start_sec; }
    public int getStart_usec() { return start_usec; }
    public int getEnd_sec() { return end_sec; }
    public int getEnd_usec() { return end_usec; }
    public int getPid() { return pid; }
    public int getTid() { return tid; }
    public int getSocketId() { return s; }
    public int getErrCode() { return errCode; }
    public int getType() { return type; }
    public String getRemoteIP() { return remoteIp; }
    public int getRemotePort() { return remotePort; }
    public String getLocalIP() { return localIP; }
    public int getLocalPort() { return localPort; }
    public byte[] getContent() { return content; }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }
}
