/*
 * Sets up each new channel on the shared bootstrap by adding a Netty LoggingHandler that logs
 * channel events at INFO level.
 */
package com.sellalia.common.connection.socket;

import android.util.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class LoggingChannelInitializer extends ChannelInitializer {
    private static final String LOG_TAG = "b";

    @Override
    protected void initChannel(final Channel ch) {
        // The cast holds because the bootstrap creates only NioSocketChannel instances.
        initPipeline((SocketChannel) ch);
    }

    protected void initPipeline(final SocketChannel ch) {
        Log.i(LOG_TAG, "initChannel");
        ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
    }
}
