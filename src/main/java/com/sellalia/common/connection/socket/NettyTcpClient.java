/*
 * Connects through Netty for BaseTcpClient. connectSocket queues a blocking connect on
 * WorkerThreadPool for each address. The first attempt to succeed sets connected, keeps its
 * channel and lets the subclass install a handler through createHandler; later successes are
 * closed. Failures are counted against the address count, and state 0 is reported once every
 * address has failed. For trade states 4 and 5, each failure also sends a message to the protocol
 * client's handler. send and close act on the kept channel.
 */
package com.sellalia.common.connection.socket;

import android.os.Message;

import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.utils.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Netty TCP客户端
 */
public abstract class NettyTcpClient extends BaseTcpClient {
    private static final String LOG_TAG = "d";
    private Channel channel;
    /**
     * Number of failed attempts since the last success or the last all-failed report.
     */
    private int failCount = 0;

    /**
     * Called once with the winning channel. Its return value is not used, so an implementation
     * must add its handler to the channel pipeline itself.
     */
    public abstract SimpleChannelInboundHandler createHandler(final Channel channel);

    @Override
    protected void connectSocket(final String host, final int port) {
        //连接地址
        WorkerThreadPool.getInstance().execute(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    // The 15000 ms timeout is written to the shared bootstrap, so it applies to
                    // every later connect. sync() blocks this pool thread until the attempt ends
                    // and throws on failure, which sends failures to the catch block.
                    NettyBootstrapHolder.getInstance().getBootstrap().option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000)
                            .connect(host, port).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(final ChannelFuture future) {
                            handleResult(future);
                        }

                        public void handleResult(final ChannelFuture future) {
                            // Attempts run in parallel, so the first success to reach this point
                            // wins. Once connected is true, any later success takes the branch
                            // below.
                            if (future.isSuccess() && !connected) { // 连接成功,初始化发送channel
                                failCount = 0;
                                connected = true;
                                channel = future.channel();
                                createHandler(channel);
                                SocketAddress address = future.channel().remoteAddress();
                                if (null != address && address instanceof InetSocketAddress) {
                                    InetSocketAddress insocket = (InetSocketAddress) address;
                                    String ip = insocket.getAddress().getHostAddress();
                                    int clientport = insocket.getPort();
                                    // Records the resolved peer as ip:port in place of the
                                    // configured entry.
                                    NettyTcpClient.this.address = ip + ":" + clientport;
                                }
                                Logger.info(LOG_TAG, "成功连接地址:" + NettyTcpClient.this.address);
                            } else if (future.isSuccess()) { // 已有连接，关闭后连接上的通道
                                Logger.info(LOG_TAG, "后连接上取消连接" + future.channel().remoteAddress());
                                future.channel().close();
                                future.channel().closeFuture();
                                future.cancel(true);
                            }
                        }
                    }).sync();
                } catch (Exception e) {
                    //连接服务器失败
                    Logger.error(LOG_TAG, e.toString());
                    failCount++;
                    // Example: with three addresses that all fail, the third failure reports state
                    // 0 and resets the count. If one succeeds in between, the success resets the
                    // count, and the remaining failures never reach three.
                    if (failCount == addressCount) {//失败次数同地址数一致，则认为连接失败
                        failCount = 0;
                        ClientCallback cb = getCallback();
                        if (null != cb) {
                            cb.onStateChanged(0);
                        }
                    }
                    if (null != getCallback()) {
                        int connectionInfo = getCallback().getState();
                        // States 4 and 5 are the trade types, so getState doubles as the type code
                        // looked up in ConnectionManager. That client's handler receives message
                        // 102 with the failure text.
                        if (connectionInfo == 5 || connectionInfo == 4) {
                            Message message = new Message();
                            message.obj = "连接失败!";
                            message.what = 102;
                            if (ConnectionManager.getInstance().getProtocolClient(getCallback().getState()).getHandler() != null) {
                                ConnectionManager.getInstance().getProtocolClient(getCallback().getState()).getHandler().sendMessage(message);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean send(final byte[] bytes) {
        return sendWithListener(bytes, null);
    }

    /**
     * Returns false when there is no channel, no connection or no bytes. A true result only means
     * the write was queued; its outcome arrives later in the listener. The bytes are copied into a
     * new ByteBuf, and synchronized serialises callers, so writes are queued in call order.
     */
    public synchronized boolean sendWithListener(final byte[] bytes, ChannelFutureListener listener) {
        boolean canSend = channel != null && connected && bytes != null;
        if (canSend) {
            ByteBuf byteBuf = Unpooled.copiedBuffer(bytes);
            ChannelFuture future = channel.writeAndFlush(byteBuf);
            if (listener != null) {
                future.addListener(listener);
            }
        }
        return canSend;
    }

    public void close() {
        // Cleared first so that sendWithListener refuses data from now on. The channel field keeps
        // the old channel, and closing it is asynchronous.
        connected = false;
        if (channel != null) {
            channel.close();
            channel.closeFuture();
        }
    }
}
