/*
 * Netty TCP client that gives each channel a PipelineInitializer built on its ClientCallback. It
 * stores the Android Handler that FrameHandler.postResult delivers to and queues outgoing bytes
 * through MessageDispatcher by connection type. handlePacket and handleMdbf do nothing and return
 * 0.
 */
package com.sellalia.common.net.frame;

import android.os.Handler;

import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.connection.socket.NettyTcpClient;
import com.livedata.bus.ChannelRegistry;

import io.netty.channel.Channel;
import io.netty.channel.SimpleChannelInboundHandler;

public class NetHandler extends NettyTcpClient implements MessageListener {

    private ClientCallback listener;
    private Handler handler;

    public NetHandler(ClientCallback listener) {
        this.listener = listener;
    }

    @Override
    public SimpleChannelInboundHandler createHandler(Channel ch) {
        // The initializer adds its decoders to the pipeline and is itself returned as the inbound
        // handler.
        PipelineInitializer ini = new PipelineInitializer(listener);
        ini.install(ch.pipeline());
        return ini;
    }

    @Override
    public ClientCallback getCallback() {
        return listener;
    }

    @Override
    public int handlePacket(int mainType, int childType, RecordTable2 packet) {
        return 0;
    }

    @Override
    public int handleMdbf(int mainType, int childType, RecordTable mdbf) {
        return 0;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void sendToServer(byte[] bytes, int pageId, int functionId){
        // With TradeConnection as listener, getState() is the connection type and
        // getRemoteAddress() its sticky key, so code 109 is posted on the same channel as decoded
        // results before any queuing. Type 4 bytes are queued buffered and type 5 bytes are queued
        // for sending; any other type only posts the event.
        MessageEvent msgEvent = new MessageEvent.Builder()
                .setCode(109)
                .setCategory(listener.getState())
                .build();
        ChannelRegistry.get()
                .with(listener.getRemoteAddress(), MessageEvent.class)
                .post(msgEvent);

        if(listener.getState() == 4)
            MessageDispatcher.queueBuffered(bytes, pageId, functionId);
        else if(listener.getState() == 5)
            MessageDispatcher.queueSend(bytes, pageId, functionId);
    }
}
