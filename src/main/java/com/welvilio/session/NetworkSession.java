/*
 * Tracks one captured socket connection: its addresses, byte and packet counts, socket state, TLS
 * timing, error codes, and times measured from its start time. Hook callbacks report receive end,
 * send end, first ack and data. onInboundData and onOutboundData buffer the first bytes until
 * createHandler picks a parser. They then replay the buffered bytes to it and pass later packets
 * straight through. The parsers are built with this session, so they can reach its handler field
 * and report events back to it.
 */
package com.welvilio.session;

import com.welvilio.buffer.ByteArrayBuilder;
import com.welvilio.buffer.RecordChannel;
import com.welvilio.buffer.RequestContext;
import com.welvilio.buffer.TimedRecord;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.devicestate.DeviceMonitor;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.httpparser.GenericMessageParser;
import com.welvilio.httpparser.Http1Parser;
import com.welvilio.httpparser.Http2Parser;
import com.welvilio.httpparser.WebSocketParser;
import com.welvilio.registry.ResourceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * 完整的网络会话定义
 *
 */
public final class NetworkSession extends TimedRecord {

    /**
     * Shared by all instances; each constructor increments it and copies the result into
     * sessionId, so the first session gets 1.
     */
    private static int instanceCounter = 0;
    
    /**
     * Package-private so StreamProcessor can re-send leftover bytes through session.handler. It is
     * null until createHandler returns a parser, and reset() clears it.
     */
    RecordChannel handler = null;

    /**
     * Counts createHandler calls made while buffering, whether or not they return a parser.
     */
    private int handlerCount = 0;
    /**
     * Packet index and relative times of the buffered bytes. The first buffered packet fixes
     * segmentStart, and segmentEnd and lastIndex follow the latest one. All three are replayed
     * with the buffer once a handler exists.
     */
    private int lastIndex = 0;
    private long segmentStart = 0;
    private long segmentEnd = 0;
    
    /**
     * Duration at the last onRecvEnd, or at an onSendEnd seen while socketState was 0 or 1, cast
     * to int.
     */
    private int startOffset;

    /**
     * Hold the first bytes of each direction while no handler exists. Data in the other direction
     * always forces a parser choice from the filled buffer, so only one of them is ever filled.
     */
    private ByteArrayBuilder primaryBuffer;
    private ByteArrayBuilder secondaryBuffer;
    
    /**
     * Set to 1 by onRecvEnd, 2 by onSendEnd unless the code is 0x6e, 4 by onFirstAck, 5 and 6 by
     * data, and 9 by markClosed; isStarted tests for 2 or more, isFinished for 7, 8 or 9.
     */
    private short socketState;
    private boolean flagged = false;
    private boolean localHost = false;
    private long timestamp;

    /**
     * Created on the first addChunk call.
     */
    private List<TimedChunk> chunks = null;

    private int sessionId;
    private int socketId;
    private int localPort;
    private int remotePort;
    /**
     * connectStart comes from setStartTime or from the first onFirstAck. Once firstDelay is
     * non-zero, onFirstAck stops recomputing either value.
     */
    private int connectStart;
    private int firstDelay;

    /**
     * Each data callback with non-empty data adds one packet and data.length bytes to its
     * direction; null or empty data is not counted.
     */
    private int inByteCount;
    private int outByteCount;
    private int inPacketCount;
    private int outPacketCount;

    private String localIp;
    private String remoteAddress;
    private String processInfo = null;
    
    private boolean redirected = false;
    private boolean closed = false;

    public NetworkSession(int socketId, long startTime, long baseTime, long duration,
                          String localIp, int localPort, String remoteAddress, int remotePort) {
        super((short)2, startTime, baseTime, duration);
        this.socketId = socketId;
        this.localIp = localIp;
        this.localPort = localPort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        NetworkSession.instanceCounter += 1;
        this.sessionId = NetworkSession.instanceCounter;
        // Leaves handler and both buffers null, so the first data callback starts buffering.
        this.reset();
        
        ResourceRegistry.getInstance();
    }

    public final void reset() {
        handler = null;
        primaryBuffer = null;
        secondaryBuffer = null;
    }

    /**
     * A positive code replaces both the state and the error code. Duration and startOffset become
     * endTime minus the start time: a start of 1000 and an end of 1250 give 250.
     */
    public final void onRecvEnd(long endTime, int resultCode) {
        if (resultCode > 0) {
            this.setState(resultCode);
            this.setErrorCode(resultCode);
            if (0x6e == resultCode) {
                this.socketState = 1;
            }
        }
        this.setDuration(endTime - this.getStartTime());
        this.startOffset = (int)getDuration();
        this.socketState = 1;
    }

    /**
     * The state is overwritten only while it is still 0 or 0x6e, so an earlier final code is kept.
     * startOffset moves only while socketState is 0 or 1.
     */
    public final void onSendEnd(long endTime, int resultCode) {
        this.setDuration(endTime - this.getStartTime());
        if (this.socketState == 1 || this.socketState == 0) {
            this.startOffset = (int)getDuration();
        }
        // Any code but 0x6e moves socketState to 2; 0x6e keeps the earlier value, such as 1 after
        // onRecvEnd.
        if (0x6e != resultCode) {
            this.socketState = 2;
        }
        int state = this.getState();
        if (0 == state || 0x6e == state) {
            this.setState(resultCode);
            this.setErrorCode(resultCode);
        }
    }

    /**
     * firstDelay is set once, as duration minus the start offset. Example: start 1000, startTime
     * 1100 and end 1400 give connectStart 100, duration 400 and firstDelay 300. Later calls only
     * refresh the duration and the state.
     */
    public final void onFirstAck(long startTime, long endTime, int resultCode) {
        this.setDuration(endTime - this.getStartTime());
        if (firstDelay == 0) {
            if (connectStart == 0) connectStart = (int)(startTime - this.getStartTime());
            firstDelay = (int)(getDuration() - connectStart);
        }
        // Unlike onSendEnd, the state and error code are overwritten on every call.
        this.setState(resultCode);
        this.setErrorCode(resultCode);
        this.socketState = 4;
    }

    /**
     * If outbound bytes are already buffered and there is no handler yet, those bytes choose the
     * parser. They are replayed as a secondary record, and then this packet goes out as a record.
     * Otherwise this packet joins primaryBuffer. While no parser is found, the method returns
     * early and leaves socketState and the duration unchanged.
     */
    public final void onInboundData(int packetCount, long startTime, long endTime, byte[] data) {
        if (null == data || data.length == 0) {
            return;
        }
        this.inPacketCount += 1;
        this.inByteCount += data.length;

        long relativeStart = startTime - this.getStartTime();
        long relativeEnd = endTime - this.getStartTime();
        byte[] recordData = data;
        if (this.handler == null) {
            if (secondaryBuffer != null) {
                this.handler = this.createHandler(secondaryBuffer, true);
                if (null != this.handler) {
                    this.handler.sendSecondaryRecord(lastIndex, segmentStart, segmentEnd, secondaryBuffer.getData());
                }
            }
            else {
                // Only the first buffered packet sets segmentStart; a packet at relative time 0
                // leaves it 0, so a later packet may still set it.
                if (segmentStart == 0) {
                    segmentStart = relativeStart;
                }
                if (this.primaryBuffer == null) {
                    this.primaryBuffer = new ByteArrayBuilder(data);
                }
                else {
                    this.primaryBuffer.append(data);
                }
                this.handler = this.createHandler(this.primaryBuffer, false);
                ++this.handlerCount;
                segmentEnd = relativeEnd;
                lastIndex = packetCount;
                if (null == this.handler) {
                    return;
                }
                // The whole buffer is sent from the first buffered packet's start, so the new
                // parser sees the message from its first byte.
                relativeStart = segmentStart;
                recordData = this.primaryBuffer.getData();
            }
        }
        if (null != this.handler) {
            this.handler.sendRecord(packetCount, relativeStart, relativeEnd, recordData);
        }
        // A socketState of 5 marks the last activity as inbound; 6 marks it as outbound.
        this.socketState = 5;
        // Duration becomes this packet's end, measured from the start time.
        this.setDuration(relativeEnd);
    }

    /**
     * Mirror of onInboundData with the directions swapped. Buffered inbound bytes are replayed
     * through sendRecord before this packet goes out through sendSecondaryRecord, and outbound
     * bytes collect in secondaryBuffer.
     */
    public final void onOutboundData(int packetCount, long startTime, long endTime, byte[] data) {
        if (null == data || data.length == 0) {
            return;
        }
        this.outPacketCount += 1;
        this.outByteCount += data.length;
        long relativeStart = startTime - this.getStartTime();
        long relativeEnd = endTime - this.getStartTime();
        byte[] recordData = data;
        if (this.handler == null) {
            if (primaryBuffer != null) {
                this.handler = this.createHandler(primaryBuffer, true);
                if (null != this.handler) {
                    this.handler.sendRecord(lastIndex, segmentStart, segmentEnd, primaryBuffer.getData());
                }
            }
            else {
                if (segmentStart == 0) {
                    segmentStart = relativeStart;
                }
                if (this.secondaryBuffer == null) {
                    this.secondaryBuffer = new ByteArrayBuilder(data);
                }
                else {
                    this.secondaryBuffer.append(data);
                }
                this.handler = this.createHandler(this.secondaryBuffer, false);
                ++this.handlerCount;
                segmentEnd = relativeEnd;
                lastIndex = packetCount;
                if (null == this.handler) {
                    return;
                }
                relativeStart = segmentStart;
                recordData = this.secondaryBuffer.getData();
            }
        }
        if (null != this.handler) {
            this.handler.sendSecondaryRecord(packetCount, relativeStart, relativeEnd, recordData);
        }
        this.socketState = 6;
        this.setDuration(relativeEnd);
    }

    /**
     * With useSecondaryBuffer true it always returns a parser: Http1Parser if the bytes pass
     * passesSecondaryCheck, else Http2Parser if they pass passesPrimaryCheck, else
     * GenericMessageParser. With false it ignores the argument and returns Http1Parser only when
     * primaryBuffer holds more than 10 bytes and passes passesSecondaryCheck. Ten bytes give null,
     * and eleven passing bytes give a parser. Every other case, including a filled
     * secondaryBuffer, gives null, so buffering goes on.
     */
    private RecordChannel createHandler(ByteArrayBuilder data, boolean useSecondaryBuffer) {
        if (useSecondaryBuffer) {
            if (ConfigHelper.passesSecondaryCheck(data)) {
                return new Http1Parser(this);
            }
            if (ConfigHelper.passesPrimaryCheck(data)) {
                return new Http2Parser(this);
            }
            return new GenericMessageParser(this);
        }
        else {
            if (primaryBuffer != null) {
                if (primaryBuffer.size() > 10) {
                    if (ConfigHelper.passesSecondaryCheck(primaryBuffer)) {
                        return new Http1Parser(this);
                    }
                }
            }
            else if (secondaryBuffer != null) {
                return null;
            }
            return null;
        }
    }

    public final int getSessionId() {
        return this.sessionId;
    }

    public final int getStartOffset() {
        return this.startOffset;
    }

    public final void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * Stores connectStart; a non-zero value stops onFirstAck from deriving its own.
     */
    public final void setStartTime(int startTime) {
        this.connectStart = startTime;
    }

    public final int getConnectStart() {
        return connectStart;
    }

    public final int getFirstDelay() {
        return firstDelay;
    }

    public final void setFirstDelay(int firstDelay) {
        this.firstDelay = firstDelay;
    }

    public final int getSocketId() {
        return socketId;
    }

    public final int getLocalPort() {
        return localPort;
    }

    public final int getRemotePort() {
        return remotePort;
    }

    public final String getLocalIp() {
        return localIp;
    }

    public final String getRemoteAddress() {
        return remoteAddress;
    }

    public final void setSocketState(short state) {
        this.socketState = state;
    }

    public final short getSocketState() {
        return this.socketState;
    }

    /**
     * True for every socketState of 2 or above.
     */
    public final boolean isStarted() {
        return 2 <= this.socketState;
    }

    /**
     * isStarted is also true for these states, since 7, 8 and 9 are all at least 2.
     */
    public final boolean isFinished() {
        return 9 == this.socketState || 7 == this.socketState || 8 == this.socketState;
    }

    public final void markClosed() {
        this.socketState = 9;
    }

    public final boolean getFlagged() {
        return this.flagged;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Null until a handler is chosen; after that, whatever the handler returns as its primary
     * event.
     */
    public final Http2StreamBase getHandlerInbound() {
        if (null != this.handler) {
            return this.handler.getPrimaryEvent();
        }
        return null;
    }

    public final Http2StreamBase getHandlerOutbound() {
        if (null != this.handler) {
            return this.handler.getSecondaryEvent();
        }
        return null;
    }

    /**
     * Arguments go to TimedChunk in the same order: end time, offset, bytes, start time.
     */
    public final void addChunk(long endTime, int offset, byte[] data, int startTime) {
        if (this.chunks == null) {
            this.chunks = new ArrayList();
        }
        this.chunks.add(new TimedChunk(endTime, offset, data, startTime));
    }

    public final boolean isLocalHost() {
        // Null, empty, or any address containing "127.0" counts as local. Once set, localHost
        // stays true even if setRemoteAddress later changes the address.
        if (null == remoteAddress || "".equals(remoteAddress) || remoteAddress.contains("127.0")) {
            localHost = true;
        }
        return localHost;
    }

    public final int getHandlerCount() {
        return handlerCount;
    }

    public final void setHandler(RecordChannel handler) {
        this.handler = handler;
    }

    public final RecordChannel getHandler() {
        return handler;
    }

    public final void setProcessInfo(String processInfo) {
        // Only the first non-empty value is kept; later calls are ignored.
        if (this.processInfo == null || this.processInfo.isEmpty()) {
            this.processInfo = processInfo;
        }
    }

    public final String getProcessName() {
        // Takes the text before the first colon: "app:svc" gives "app". Without a colon it returns
        // the whole value, or null.
        if (null != processInfo && processInfo.contains(":")) {
            return processInfo.substring(0, processInfo.indexOf(":"));
        }
        return processInfo;
    }

    public final String getProcessInfo() {
        return processInfo;
    }

    public final void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public final boolean getRedirected() {
        return this.redirected;
    }

    public final void setRedirected(boolean redirected) {
        this.redirected = redirected;
    }

    public final void setClosed(boolean closed) {
        this.closed = closed;
    }

    public final boolean hasDirectHandler() {
        RecordChannel handler = this.handler;
        if (handler != null) {
            if (handler instanceof WebSocketParser) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasAlternateHandler() {
        RecordChannel handler = this.handler;
        if (handler != null) {
            if (handler instanceof Http2Parser) {
                return true;
            }
        }
        return false;
    }

    private int errorCode;
    private int subErrorCode;
    private long sslStart;
    private int sslTime;
    private String domainName;
    private boolean background;
    private boolean ignored;
    /**
     * Taken once, when the session is built, from DeviceMonitor's network type, standard, ping
     * average and operator name; later network changes do not update it.
     */
    private final RequestContext netSnapshot = new RequestContext(DeviceMonitor.getNetType(),
            DeviceMonitor.getNetworkStandard(), DeviceMonitor.getPingAverage(), DeviceMonitor.getOperatorName());

    /**
     * A socket error code from the hook; errors of the http layer come later from the parsed
     * responses.
     */
    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setSubErrorCode(int subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public final int getSubErrorCode() {
        return subErrorCode;
    }

    /** The first TLS handshake record was sent at this time. */
    public final void setSslStart(long time) {
        // Only the first call records a time.
        if (sslStart == 0) {
            sslStart = time;
        }
    }

    /** The first application data arrived: the TLS handshake took until now. */
    public final void onSslDone(long time) {
        // Needs a prior setSslStart and sets sslTime only once: a start of 2000 and a time of 2350
        // give 350.
        if (sslStart != 0 && sslTime == 0) {
            sslTime = (int) (time - sslStart);
        }
    }

    public final int getSslTime() {
        return sslTime;
    }

    public final void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /** The host the app looked up for this session's address, when the lookup was seen. */
    public final String getDomainName() {
        return domainName;
    }

    public final void setBackground(boolean background) {
        this.background = background;
    }

    public final boolean isBackground() {
        return background;
    }

    public final void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /** The connection was made before capture began, so its requests cannot be paired. */
    public final boolean isIgnored() {
        return ignored;
    }

    public final RequestContext getNetSnapshot() {
        return netSnapshot;
    }

    /**
     * The response being parsed was reported on its own; the parser drops it.
     */
    public final void setOrphanHandled(boolean handled) {
        // Only handlers that extend AbstractStream have the outbound field; other handlers, or a
        // false argument, leave everything as it was.
        if (handled && this.handler instanceof AbstractStream) {
            ((AbstractStream) this.handler).outbound = null;
        }
    }
}
