/*
 * Acts as the last inbound handler of a client's Netty pipeline and turns channel events into
 * ClientCallback calls. Each read becomes a byte array passed to onData, activation and
 * deactivation become states 1 and 0, and an all-idle timeout becomes onIdle. install must be run
 * on the channel's pipeline. Subclasses put their own handlers ahead of this one through
 * addHandlers.
 */
package com.sellalia.common.connection.socket;

import com.sellalia.utils.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * 管道初始化
 */
public abstract class ClientChannelHandler extends SimpleChannelInboundHandler {

    private static final String LOG_TAG = "f";
    private ClientCallback callback;
    /**
     * Keeps state 1 from being sent twice when both handlerAdded and channelActive see an active
     * channel.
     */
    private boolean activeReported;

    public ClientChannelHandler(ClientCallback callback) {
        this.callback = callback;
    }

    /**
     * Order matters. Subclass handlers go in first and this handler goes at the tail, so it sees
     * their output. The idle detector goes at the head, so it watches all traffic. The 10, in the
     * default unit, means seconds with neither a read nor a write.
     */
    public void install(ChannelPipeline pipeline) {
        addHandlers(pipeline);
        pipeline.addLast(this);
        pipeline.addFirst(new IdleStateHandler(0, 0, 10));
    }

    protected abstract void addHandlers(ChannelPipeline pipeline);

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object object) {
        // A handler added by addHandlers must pass a ByteBuf on; any other message type throws
        // ClassCastException here.
        ByteBuf buff = (ByteBuf) object;
        handleRead(channelHandlerContext, buff);
    }

    protected void handleRead(ChannelHandlerContext channelHandlerContext, ByteBuf buff) {
        int length = buff.readableBytes();
        Logger.info(LOG_TAG, "channelRead0--->length:" + length);
        byte[] buffData = new byte[length];
        // getBytes copies without moving the reader index. SimpleChannelInboundHandler releases
        // the buffer after channelRead0 returns, so only the copy outlives it.
        buff.getBytes(buff.readerIndex(), buffData, 0, length);
        // 通知收到数据
        if (callback != null) {
            callback.onData(buffData);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // super runs channelRead0 and then releases the message, so the log below prints a buffer
        // that has already been released.
        super.channelRead(ctx, msg);
        Logger.info(LOG_TAG, "channelRead0--->msg" + msg);
    }

    /**
     * The client adds this handler in its connect listener. A connect that completes before the
     * listener is attached (loopback) fires channelActive before this handler is there, so the
     * state is also reported once the listener has finished, and only once.
     */
    @Override
    public void handlerAdded(final ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        // Running the check on the event loop queues it after the task now running, the connect
        // listener, has finished.
        ctx.channel().eventLoop().execute(new Runnable() {
            @Override
            public void run() {
                if (ctx.channel().isActive()) {
                    reportActive();
                }
            }
        });
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        Logger.info(LOG_TAG, "channelActive");
        reportActive();
    }

    private void reportActive() {
        if (callback != null && !activeReported) {
            activeReported = true;
            callback.onStateChanged(1);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Unlike state 1, state 0 has no once-only guard and is sent on every deactivation.
        super.channelInactive(ctx);
        Logger.info(LOG_TAG, "channelInactive");
        if (callback != null) {
            callback.onStateChanged(0);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // super forwards the event to later handlers before this handler examines it.
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            switch (event.state()) {
                case READER_IDLE:
                    Logger.info(LOG_TAG, "userEventTriggered--->READER_IDLE");
                    break;
                case WRITER_IDLE:
                    Logger.info(LOG_TAG, "userEventTriggered--->WRITER_IDLE");
                    break;
                // Only all-idle, meaning no traffic either way for 10 seconds, reaches the
                // callback. The other two states are only logged, and IdleStateHandler(0, 0, 10)
                // emits only this one.
                case ALL_IDLE:
                    Logger.info(LOG_TAG, "userEventTriggered--->ALL_IDLE");
                    if (callback != null) {
                        callback.onIdle();
                    }
                    break;
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super passes the exception down the pipeline; nothing here closes the channel or reports
        // a state.
        super.exceptionCaught(ctx, cause);
        Logger.info(LOG_TAG, "exceptionCaught");
    }
}
