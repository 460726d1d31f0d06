/*
 * Wraps the Netty TCP client for one callback. Each new channel gets a FrameDecoderInitializer
 * that installs the pipeline and passes frames to the callback. Sends made while disconnected are
 * intercepted. It also holds an optional Android Handler, which PacketDispatcher.sendResult
 * forwards each result to.
 */
package com.sellalia.common.net.protocol;

import android.os.Handler;

import com.livedata.bus.ChannelRegistry;
import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.connection.socket.NettyTcpClient;

import io.netty.channel.Channel;
import io.netty.channel.SimpleChannelInboundHandler;

public class PacketChannelHandler extends NettyTcpClient implements ReceiveHandler {
	private ClientCallback connection;
	private Handler handler;

	public PacketChannelHandler(ClientCallback connection) {
		this.connection = connection;
	}

	@Override
	public SimpleChannelInboundHandler createHandler(Channel channel) {
		// A fresh initializer is made for every channel, so each reconnect gets its own pipeline.
		FrameDecoderInitializer link = new FrameDecoderInitializer(connection);
		link.install(channel.pipeline());

		return link;
	}

	@Override
	public int sendBytes(byte[] data, int position, int length) {
		// While disconnected, posts code 109 under the callback's sticky key and channel type,
		// queues the bytes in MessageDispatcher for resending and reports 0 bytes sent, without
		// calling the parent.
		if (!isConnected()) {
			MessageEvent msgEvent = new MessageEvent.Builder().setCode(109).setCategory(connection.getState()).build();
			ChannelRegistry.get().with(connection.getRemoteAddress(), MessageEvent.class).post(msgEvent);
			MessageDispatcher.queueReconnect(data, position, length);
			return 0;
		}
		return super.sendBytes(data, position, length);
	}

	@Override
	public ClientCallback getCallback() {
		return connection;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}
}
