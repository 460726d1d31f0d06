package com.welvilio.netcollect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.agent.android.net.backup.NetBackupManager;
import com.welvilio.agent.android.util.BaseHandler;
import com.welvilio.agent.android.util.NamedHandlerThread;
import com.welvilio.buffer.TimedRecord;
import com.welvilio.core.AgentConfig;
import com.welvilio.dns.DnsRecord;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.session.NetworkSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the hook's DNS and socket events, on its own thread, into records: a DnsRecord per lookup
 * and a NetworkSession per socket, fed with the bytes sent and received so that its parser can
 * split them into requests and responses. Times become microseconds on the agent's clock.
 */
final class NetDataHandler {
    /**
     * Only these two codes are dispatched; the handler ignores any other message.
     */
    private static final int MSG_DNS = 1;
    private static final int MSG_SOCKET = 2;

    /**
     * Synchronized because getRecords hands out this same list while the handler thread appends to
     * it.
     */
    private final List<TimedRecord> records = Collections.synchronizedList(new ArrayList<TimedRecord>());
    /**
     * Keyed by socket id. An entry lives from a socket's first event until its close or a failed
     * connect.
     */
    private final Map<Integer, NetworkSession> openSessions = new HashMap<Integer, NetworkSession>();
    /**
     * Maps each normalized address to the hostname of the latest lookup that returned it; a later
     * lookup for the same address overwrites it.
     */
    private final Map<String, String> domainByIp = new HashMap<String, String>();
    private HandlerThread thread;
    private Handler handler;
    private long startTimeUsec;

    /**
     * Calling start while already running changes nothing, including the clock origin.
     */
    synchronized void start() {
        if (thread != null) {
            return;
        }
        // Wall-clock µs of the agent's clock origin, for the page timings which use wall-clock ms.
        startTimeUsec = System.currentTimeMillis() * 1000L - (SystemClock.uptimeMillis() * 1000L - getEarliestStart());
        thread = new NamedHandlerThread("NetData");
        thread.start();
        handler = new BaseHandler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DNS) {
                    onDns((DnsEventData) msg.obj);
                } else if (msg.what == MSG_SOCKET) {
                    onSocket((SocketEventData) msg.obj);
                }
            }
        };
    }

    synchronized void stop() {
        if (thread != null) {
            // Queued events are dropped before the quit, so none runs after stop. Nulling handler
            // makes the send methods return false from here on.
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread = null;
            handler = null;
        }
        // Collected data is cleared even if start was never called.
        records.clear();
        openSessions.clear();
        domainByIp.clear();
    }

    /**
     * Returns false when not started or when the looper has quit; the event is then lost.
     */
    boolean sendDnsEvent(DnsEventData event) {
        // The field is read once into a local, because stop may null it between the check and the
        // send.
        Handler h = handler;
        return h != null && h.sendMessage(h.obtainMessage(MSG_DNS, event));
    }

    boolean sendSocketEvent(SocketEventData event) {
        Handler h = handler;
        return h != null && h.sendMessage(h.obtainMessage(MSG_SOCKET, event));
    }

    /**
     * Drops only DNS events still queued; those already handled stay in records.
     */
    void removeDnsMessages() {
        Handler h = handler;
        if (h != null) {
            h.removeMessages(MSG_DNS);
        }
    }

    void removeSocketMessages() {
        Handler h = handler;
        if (h != null) {
            h.removeMessages(MSG_SOCKET);
        }
    }

    List<TimedRecord> getRecords() {
        return records;
    }

    /** The agent's clock origin (uptime µs); record times count from it. */
    long getEarliestStart() {
        return AgentConfig.getInstance().getUptimeBase() * 1000L;
    }

    long getStartTimeUsec() {
        return startTimeUsec;
    }

    /** "::ffff:1.2.3.4" and "[::1]" as the plain address. */
    static String normalizeIp(String ip) {
        // A null address gives "", which matches no lookup.
        if (ip == null) {
            return "";
        }
        String s = ip.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        if (s.startsWith("::ffff:") && s.indexOf('.') > 0) {
            s = s.substring(7);
        }
        return s;
    }

    private long toAgentUs(int sec, int usec) {
        // For example, 12 s and 500 µs with an origin of 10,000,000 µs give 2,000,500. The long
        // literal keeps sec * 1000000 from overflowing int.
        return sec * 1000000L + usec - getEarliestStart();
    }

    private void onDns(DnsEventData event) {
        if (AgentConfig.getInstance().netBackupEnabled.get()) {
            NetBackupManager.getInstance().appendDnsEvent(event);
        }
        // One lookup can return several addresses joined by '@'. Each one is mapped to the
        // hostname, while the record keeps the whole string. Empty pieces, as in "" or "a@@b", are
        // skipped.
        String ips = event.getIp() == null ? "" : event.getIp();
        for (String ip : ips.split("@")) {
            if (ip.length() > 0) {
                domainByIp.put(normalizeIp(ip), event.getHostname());
            }
        }
        DnsRecord record = new DnsRecord(event.getHostname(), toAgentUs(event.getStart_sec(), event.getStart_usec()),
                toAgentUs(event.getEnd_sec(), event.getEnd_usec()), ips, new ArrayList<String>(), event.getErrCode(),
                event.isBackground());
        records.add(record);
    }

    private void onSocket(SocketEventData event) {
        if (AgentConfig.getInstance().netBackupEnabled.get()) {
            NetBackupManager.getInstance().appendSocketEvent(event);
        }
        long start = toAgentUs(event.getStart_sec(), event.getStart_usec());
        long end = toAgentUs(event.getEnd_sec(), event.getEnd_usec());
        NetworkSession session = openSessions.get(event.getSocketId());
        // A connect always opens a new session, replacing any entry with the same id. An unknown
        // socket's first event of any other type also opens one.
        if (event.getType() == SocketEventData.TYPE_CONNECT || session == null) {
            String remote = normalizeIp(event.getRemoteIP());
            session = new NetworkSession(event.getSocketId(), start, start, 0, normalizeIp(event.getLocalIP()),
                    event.getLocalPort(), remote, event.getRemotePort());
            // Null when no lookup for this address was handled before the session opened.
            session.setDomainName(domainByIp.get(remote));
            session.setBackground(event.isBackground());
            // Data before any connect event: the connection was made before the hook, so its
            // timing and pairing cannot be trusted.
            session.setIgnored(event.getType() != SocketEventData.TYPE_CONNECT);
            openSessions.put(event.getSocketId(), session);
            records.add(session);
        }
        byte[] content = event.getContent();
        switch (event.getType()) {
            case SocketEventData.TYPE_CONNECT:
                // On a failed connect the session is closed and dropped, so a later non-connect
                // event on that id opens a new, ignored session.
                session.onFirstAck(start, end, 0);
                if (event.getErrCode() != 0) {
                    session.setErrorCode(event.getErrCode());
                    session.setSubErrorCode(event.getErrCode());
                    session.markClosed();
                    openSessions.remove(event.getSocketId());
                }
                break;
            case SocketEventData.TYPE_SEND:
                // 0x16 is the TLS handshake record type. Only a send before any handshake time is
                // set starts the timing.
                if (content != null && content.length > 0 && (content[0] & 0xFF) == 0x16 && session.getSslTime() == 0) {
                    // A TLS handshake record: the handshake time runs from here to the first
                    // application data.
                    session.setSslStart(start);
                }
                // The session gets its own copy of the bytes.
                session.onInboundData(0, start, end, content == null ? null : Arrays.copyOf(content, content.length));
                break;
            case SocketEventData.TYPE_RECV:
                // 0x17 is TLS application data; the first such record received ends the handshake
                // time.
                if (content != null && content.length > 0 && (content[0] & 0xFF) == 0x17) {
                    session.onSslDone(start);
                }
                session.onOutboundData(0, start, end, content == null ? null : Arrays.copyOf(content, content.length));
                // A receive that carries an error ends the receive side at this event's end.
                if (event.getErrCode() != 0) {
                    session.onRecvEnd(end, event.getErrCode());
                }
                break;
            case SocketEventData.TYPE_CLOSE:
                // After the close the id is forgotten; a later non-connect event on it opens an
                // ignored session.
                session.onSendEnd(end, event.getErrCode());
                session.markClosed();
                openSessions.remove(event.getSocketId());
                break;
            default:
                break;
        }
    }
}
