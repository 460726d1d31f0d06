/*
 * Builds the Netty pipeline for one connection: a length-field frame decoder, then this handler to
 * receive frames, with an IdleStateHandler placed at the front.
 */
package com.sellalia.common.net.protocol;

import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.connection.socket.ClientChannelHandler;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

public class FrameDecoderInitializer extends ClientChannelHandler {

	public FrameDecoderInitializer(ClientCallback connection) {
		super(connection);
	}

	@Override
	protected void addHandlers(ChannelPipeline pipeline) {
		 // Little-endian 2-byte length at offset 6, plus 8, nothing stripped, 9000-byte cap; e.g.
		 // length value 100 gives a 116-byte frame, header kept.
		 pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
	                9000, 6, 2, 8, 0, true));
	}

	@Override
	public void install(ChannelPipeline pipeline) {
		 addHandlers(pipeline);
		 
		 //添加自身处理收到的数据
		 pipeline.addLast(this);
		 
		 //添加 IdleStateHandler 检测连接空闲
		 pipeline.addFirst(new IdleStateHandler(0, 0, 10));
	}
}
