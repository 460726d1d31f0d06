/*
 * Lazily creates one process-wide Netty Bootstrap and NIO event loop group that every client
 * connects through. The bootstrap uses TCP keep-alive, NIO socket channels and
 * LoggingChannelInitializer. Options that one client sets on it stay in force for all later
 * connects.
 */
package com.sellalia.common.connection.socket;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * 提供bootstrapt
 */
public class NettyBootstrapHolder {
    private EventLoopGroup eventLoopGroup = null;
    private Bootstrap bootstrap = null;
    private static NettyBootstrapHolder instance;

    private NettyBootstrapHolder() {
        initBootstrap();
    }

    public static NettyBootstrapHolder getInstance() {
        if (instance == null) {
            synchronized (NettyBootstrapHolder.class) {
                if (instance == null) {
                    instance = new NettyBootstrapHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Public and unguarded: calling it again replaces both the group and the bootstrap, and the
     * previous group is not shut down.
     */
    public void initBootstrap() {
        eventLoopGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap().group(eventLoopGroup).option(ChannelOption.SO_KEEPALIVE, true)
                .channel(NioSocketChannel.class).handler(new LoggingChannelInitializer());
    }

    public EventLoopGroup getEventLoopGroup() {
        if (eventLoopGroup == null) {
            eventLoopGroup = new NioEventLoopGroup();
        }
        return eventLoopGroup;
    }

    /**
     * Fallback for a null bootstrap; the constructor already builds one, so the cached one is
     * normally returned.
     */
    public Bootstrap getBootstrap() {
        if (bootstrap == null) {
            bootstrap = new Bootstrap().group(getEventLoopGroup()).option(ChannelOption.SO_KEEPALIVE, true)
                    .channel(NioSocketChannel.class).handler(new LoggingChannelInitializer());
        }
        return bootstrap;
    }
}
