/*
 * Builds the inbound chain: idle detection, then length-based framing, then this handler.
 */
package com.sellalia.common.net.frame;

import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.connection.socket.ClientChannelHandler;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

/**
 * 管道入口
 */
public class PipelineInitializer extends ClientChannelHandler {

    public PipelineInitializer(ClientCallback callback) {
        super(callback);
    }

    @Override
    protected void addHandlers(ChannelPipeline pipeline) {
        // 处理粘包半包
        pipeline.addLast(new LengthFieldBasedFrameDecoder(
                ByteOrder.LITTLE_ENDIAN, 9000, 6, 2, 8, 0, true));
    }

    @Override
    public void install(ChannelPipeline pipeline) {
        addHandlers(pipeline);
        pipeline.addLast(this);// 处理最终的业务
        pipeline.addFirst(new IdleStateHandler(0, 0, 10));
    }
}
