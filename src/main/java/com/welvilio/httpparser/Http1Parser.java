/*
 * Parses HTTP/1 traffic for a session. Primary records build a RequestLineData and secondary
 * records a ResponseLineData, each held in the inbound or outbound slot until it reports done. An
 * unfinished parser is reused across records and has its end time moved forward. Finished requests
 * go to notifyInbound. Finished responses go to the overridden notifyOutbound, which drops 100
 * responses and, on a 101 with matching Connection and Upgrade headers, sets a WebSocketParser or
 * Http2Parser as the session's handler so later bytes reach that parser.
 */
package com.welvilio.httpparser;

import com.welvilio.buffer.ByteUtil;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.parser.RequestLineData;
import com.welvilio.parser.ResponseLineData;
import com.welvilio.logging.LogManager;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.session.AbstractStream;
import com.welvilio.session.NetworkSession;

public final class Http1Parser
        extends AbstractStream {
    public Http1Parser(NetworkSession networkSession) {
        super(networkSession);
    }

    @Override
    public final void sendRecord(int channel, long startTime, long endTime, byte[] data) {
        this.sendRecordAt(channel, startTime, endTime, data, 0);
    }

    @Override
    public final void sendRecordAt(int channel, long startTime, long endTime, byte[] data, int offset) {

        // Returns at once for empty data or an exhausted offset, so no parser is created.
        if (offset >= data.length) {
            return;
        }
        Http2StreamBase streamBase = this.inbound;
        if (streamBase == null) {
            // While active the request gets the session's handler count; otherwise the shorter
            // constructor is used.
            this.inbound =  this.getActive()?new RequestLineData(this.getSession(), startTime, endTime, this.getSession().getHandlerCount(), 0, channel):new RequestLineData(this.getSession(), startTime, endTime, 0, channel);
        } else {
            // A request can span several records, so its end time moves to this record's end.
            streamBase.setEndTime(endTime);
        }
        streamBase = this.inbound;
        int parsed = streamBase.parse(data, offset);
        // parse returns the index where it stopped; starting at 0 and returning 120 advances the
        // parser by 120 bytes.
        if (parsed != offset) {
            streamBase.advancePosition(parsed - offset);
        }
        // The first record after activation clears the active flag; later records are counted on
        // the parser.
        if (this.getActive()) {
            this.deactivate(false);
        } else {
            streamBase.addCount(1);
        }
        // The slot is cleared only after reporting, so the next record starts a new request.
        if (streamBase.isDone()) {
            if (AgentConfig.getInstance().debugEnabled.get()) {
                LogManager.getDelegate().info("HttpRequest-ParseCompleted:" + ((RequestLineData) streamBase).getUrl() + ", localport:" + this.getSession().getLocalPort());
            }
            this.notifyInbound(streamBase);
            this.inbound = null;
        }
        int length = data.length;
        // Bytes past the end of this request are re-dispatched, from the skip helper's index,
        // through the session's current handler with endTime as both times. Any exception there is
        // printed and swallowed, so this record's result stands.
        if (parsed < length) {
            int next = skipZeroBytes(data, parsed);
            if (next < length) {
                try {
                    this.getSession().getHandler().sendRecordAt(channel, endTime, endTime, data, next);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ConfigHelper.logInfo("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
            }
        }
    }

    @Override
    public final void sendSecondaryRecord(int channel, long startTime, long endTime, byte[] data) {
        this.sendSecondaryRecordAt(channel, startTime, endTime, data, 0);
    }

    @Override
    public final void sendSecondaryRecordAt(int channel, long startTime, long endTime, byte[] data, int offset) {
        if (offset >= data.length) {
            return;
        }
        Http2StreamBase streamBase = this.outbound;
        if (streamBase == null) {
            // A response always starts with endTime as both times and a 0 handler count, whatever
            // the active flag.
            this.outbound = new ResponseLineData(this.getSession(), endTime, endTime, 0, channel);
        } else {
            streamBase.setEndTime(endTime);
        }
        streamBase = this.outbound;
        int parsed = streamBase.parse(data, offset);
        if (parsed != offset) {
            streamBase.advancePosition(parsed - offset);
        }
        if (this.getActive()) {
            this.deactivate(false);
        } else {
            streamBase.addCount(1);
        }
        if (streamBase.isDone()) {
            if (AgentConfig.getInstance().debugEnabled.get()) {
                LogManager.getDelegate().info("HttpResponse-ParseCompleted:" + ((ResponseLineData) streamBase).getStatusCode() + ", localport:" + this.getSession().getLocalPort());
            }
            this.notifyOutbound(streamBase);
            this.outbound = null;
        }
        int length = data.length;
        // Unlike the request side, leftover response bytes keep the original startTime, and an
        // exception from the handler is not caught.
        if (parsed < length) {
            int next = skipTrailingJunk(data, parsed);
            if (next < length) {
                this.getSession().getHandler().sendSecondaryRecordAt(channel, startTime, endTime, data, next);
            } else {
                ConfigHelper.logInfo("去掉数据末尾的尾零字符后,不需要再次解析剩余字符!");
            }
        }
    }

    @Override
    public final void notifyOutbound(Http2StreamBase streamBase) {
        ResponseLineData httpResponseParser = (ResponseLineData) streamBase;
        int statusCode = httpResponseParser.getStatusCode();
        NetworkSession networkSession = this.getSession();
        // A 100 response is never recorded; only the final response that follows it is.
        if (statusCode == 100) {
            return;
        }
        // A 101 is recorded before any handler switch, so the upgrade response itself is still
        // reported.
        if (statusCode == 101) {
            networkSession.addSecondaryEvent(httpResponseParser);
            String headers = httpResponseParser.getRawText();
            NetworkSession session = this.getSession();
            Http2Parser http2Parser = null;
            String upgrade;
            WebSocketParser webSocketParser;
            // switch the session to the protocol named by the Upgrade header
            if (headers != null && headers != null && ByteUtil.getHeaderValue("Connection", headers).equalsIgnoreCase("Upgrade")
                    && (upgrade = ByteUtil.getHeaderValue("Upgrade", headers).toLowerCase()) != null && upgrade.contains("websocket")) {
                ConfigHelper.logInfo("upgrade WebSocketParser!!!!!");
                webSocketParser = new WebSocketParser(this.getSession());
            } else {
                webSocketParser = null;
            }
            // With no WebSocket match, an Upgrade value containing "h2" installs an Http2Parser;
            // otherwise this parser stays the handler and the 101 is only recorded.
            if (webSocketParser == null) {
                if (headers != null && headers != null && ByteUtil.getHeaderValue("Connection", headers).equalsIgnoreCase("Upgrade")) {
                    String protocol = ByteUtil.getHeaderValue("Upgrade", headers).toLowerCase();
                    if (protocol != null && protocol.contains("h2")) {
                        ConfigHelper.logInfo("upgrade Http2Parser!!!!!");
                        http2Parser = new Http2Parser(this.getSession(), protocol);
                    }
                }
                if (http2Parser != null) {
                    session.setHandler(http2Parser);
                }
                return;
            }
            session.setHandler(webSocketParser);
            return;
        }
        // Each status other than 100 and 101 is recorded here.
        networkSession.addSecondaryEvent(httpResponseParser);
    }
}
