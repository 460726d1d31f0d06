/*
 * Keeps one process-wide set of five TCP clients, each picked by an integer type code: 1
 * attestation, 2 quotes (hq), 3 messages, 4 qq trade and 5 gp trade. The getters for types 1 to 3
 * reuse a live client. Otherwise they close the old one and build a new one, fed by an address
 * list stored under a key for that type. The connect methods for 4 and 5 always rebuild from the
 * list passed in. getClient, getProtocolClient, isConnected and closeClient look up the current
 * client by the same codes, so a code must mean the same client in every switch.
 */
package com.sellalia.common.connection;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.net.frame.MessageListener;
import com.sellalia.common.net.frame.NetHandler;
import com.sellalia.common.net.frame.TradeConnection;
import com.sellalia.common.net.frame.gp.GpNetHandler;
import com.sellalia.common.net.packet.handler.TradeMessageFilter;
import com.sellalia.common.net.protocol.ConnectionController;
import com.sellalia.common.net.protocol.PacketChannelHandler;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.common.connection.socket.NettyTcpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理连接
 */
public class ConnectionManager {
    private static final String TAG = "a";

    private List<String> addressList = new ArrayList<>();

    /**
     * Read when the manager is constructed, so QlMobileApp must already have its instance before
     * the first getInstance call.
     */
    private final QlMobileApp app = QlMobileApp.getInstance();
    public static ConnectionManager instance;
    //行情
    private PacketChannelHandler hqClient;
    //消息连接
    private PacketChannelHandler messageClient;
    //校验连接
    private PacketChannelHandler attestationClient;
    private NetHandler gpClient;
    private NetHandler qqClient;


    private ConnectionManager() {
    }

    /**
     * Double-checked creation under the class lock; after the first call every caller gets the
     * same manager.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Connecting runs on a worker thread, so the returned client is usually not connected yet. A
     * second call before the link comes up finds it disconnected, closes it and starts another
     * attempt.
     */
    public PacketChannelHandler getAttestationClient() {
        if (attestationClient == null || !attestationClient.isConnected()) {
            // Closing first sets the old client's connected flag false and closes its channel
            // before the field is replaced.
            closeClient(1);
            ConnectionController connectionController = new ConnectionController(1);
            attestationClient = new PacketChannelHandler(connectionController);
            List<String> addressList = QlMobileApp.getInstance().spUtils.getList("addr_attestation");
            attestationClient.connectAddresses(addressList);
        }
        return attestationClient;
    }

    public PacketChannelHandler getHqClient() {
        if (hqClient == null || !hqClient.isConnected()) {
            closeClient(2);
            ConnectionController connectionController = new ConnectionController(2);
            hqClient = new PacketChannelHandler(connectionController);
            List<String> addressList = QlMobileApp.getInstance().spUtils.getList("addr_hq");
            // Both app fields point at the new client before it connects, so code reading them
            // sees the client that is about to connect.
            app.mHqNet = hqClient;
            app.mHqNet1 = hqClient;
            hqClient.connectAddresses(addressList);
        }
        return hqClient;
    }

    public PacketChannelHandler getMessageClient() {
        if (messageClient == null || !messageClient.isConnected()) {
            closeClient(3);
            ConnectionController connectionController = new ConnectionController(3);
            messageClient = new PacketChannelHandler(connectionController);
            app.mMessageNet = messageClient;
            List<String> addressList = app.spUtils.getList("addr_message");
            messageClient.connectAddresses(addressList);
        }
        return messageClient;
    }

    /**
     * Unlike the getters, this always tears down the previous type 4 client, even a connected one,
     * and the caller supplies the addresses.
     */
    public NetHandler connectQq(List<String> address) {
        closeClient(4);
        TradeConnection connectionController = new TradeConnection(4);
        qqClient = new TradeMessageFilter(connectionController);
        qqClient.connectAddresses(address);
        return qqClient;
    }

    public NetHandler connectGp(List<String> address) {
        closeClient(5);
        TradeConnection connectionController = new TradeConnection(5);
        gpClient = new GpNetHandler(connectionController);
        gpClient.connectAddresses(address);
        return gpClient;
    }

    /**
     * Only types 1 to 3 are served here. Codes 4, 5 and any other code give null, as does a type
     * whose client was never built.
     */
    public ReceiveHandler getClient(int type) {
        switch (type) {
            case 2:
                return hqClient;
            case 1:
                return attestationClient;
            case 3:
                return messageClient;
            default:
                break;
        }
        return null;
    }

    /**
     * Counterpart for the trade clients 4 and 5; any other code, or a client not yet built, gives
     * null.
     */
    public MessageListener getProtocolClient(int type) {
        switch (type) {
            case 4:
                return qqClient;
            case 5:
                return gpClient;
            default:
                break;
        }
        return null;
    }

    public boolean isConnected(int type) {
        // Every client field can be held as a NettyTcpClient, so one connected check covers all
        // five types. An unknown code leaves null and yields false.
        NettyTcpClient nettyTcpClient = null;
        switch (type) {
            case 2:
                nettyTcpClient = hqClient;
                break;
            case 1:
                nettyTcpClient = attestationClient;
                break;
            case 3:
                nettyTcpClient = messageClient;
                break;
            case 4:
                nettyTcpClient = qqClient;
                break;
            case 5:
                nettyTcpClient = gpClient;
                break;
        }
        return null != nettyTcpClient && nettyTcpClient.isConnected();
    }

    /**
     * Unknown codes and never-built clients are ignored. For 4 and 5, closing also clears the
     * app's reconnect flag for that link.
     */
    public void closeClient(int type) {
        switch (type) {
            case 2:
                if (hqClient != null) {
                    hqClient.close();
                }
                break;
            case 1:
                if (attestationClient != null) {
                    attestationClient.close();
                }
                break;
            case 3:
                if (messageClient != null) {
                    messageClient.close();
                }
                break;
            case 4:
                if (qqClient != null) {
                    qqClient.close();
                    app.isqqReconnect = false;
                }
                break;
            case 5:
                if (gpClient != null) {
                    gpClient.close();
                    app.isgpReconnect = false;
                }
                break;
        }
    }

}
