/*
 * Acts as the socket callback for one channel type. It picks a sticky event key from that type and
 * passes every received frame to a PacketDispatcher built with the same type and key. On connect
 * or disconnect it updates the app's recorded address and posts a state event on that key.
 * configure creates the dispatcher, so it must run before any callback; the constructor calls it.
 */
package com.sellalia.common.net.protocol;

import com.livedata.bus.ChannelRegistry;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SpUtils;

import java.util.List;

public class ConnectionController implements ClientCallback {
	private static final String TAG = "d";

	private PacketDispatcher packetHandler;
	private int channelType;
	private String stickyKey;

	public ConnectionController(int channelType) {
		configure(channelType);
	}

	public void configure(int channelType) {
		this.channelType = channelType;
		// Only types 1, 2 and 3 set a key. Any other type keeps the previous stickyKey, which is
		// null on the first call, and the dispatcher receives that value.
		if (channelType == 2) {
			this.stickyKey = "sticky_key_hq";
		} else if (channelType == 3) {
			this.stickyKey = "sticky_key_zx";
		} else if (channelType == 1) {
			this.stickyKey = "sticky_key_rn";
		}
		// A new dispatcher is built on each call, so anything the old one was still collecting for
		// a multi-packet response is lost.
		this.packetHandler = new PacketDispatcher(channelType, stickyKey);
	}

	/**
	 * 获取连接类型
	 */
	@Override
	public int getState() {
		return channelType;
	}

	/**
	 * 获取粘性事件的 key
	 */
	@Override
	public String getRemoteAddress() {
		return stickyKey;
	}

	/**
	 * Synchronized so that frames reach the dispatcher one at a time, because the dispatcher keeps
	 * partial responses between calls.
	 */
	@Override
	public synchronized void onData(byte[] packet) {
		packetHandler.receive(packet);
	}

	/**
	 * 连接的状态改变
	 * @param connected 0下线，1上线
	 */
	@Override
	public void onStateChanged(int connected) {
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		QlMobileApp mobileApp = QlMobileApp.getInstance();
		SpUtils spUtils = mobileApp.spUtils;
		// a connection the manager has replaced (one still connecting to the old address) reports
		// nothing: its late close would close the current one
		ReceiveHandler current = connectionManager.getClient(channelType);
		if (current instanceof PacketChannelHandler && ((PacketChannelHandler) current).getCallback() != this) {
			return;
		}
		if (connected == 1) {
			if (channelType == 2) {
				String host = ((PacketChannelHandler) connectionManager.getClient(2)).getAddress();
				List<String> stringList = spUtils.getList("addr_hq");
				if (stringList != null && stringList.size() > 0) {
					// A saved entry that contains the host replaces it, and the last match wins;
					// e.g. host "ab" with saved ["xab", "aby"] becomes "aby".
					for (int i = 0; i < stringList.size(); i++) {
						String h = stringList.get(i);
						if (h != null && h.contains(host)) {
							host = h;
						}
					}
				}
				mobileApp.mConnectAddress.address = host;
				Logger.debug(TAG, "行情连接成功");
			} else if (channelType == 3) {
				Logger.debug(TAG, "咨询连接成功");
			} else if (channelType == 1) {
				Logger.debug(TAG, "认证连接成功");
			}
			postConnectionState(108);
		} else if (connected == 0) {
			// The client is closed in the manager before code 109 is posted, and for type 2 the
			// stored address is blanked only after that.
			ConnectionManager.getInstance().closeClient(channelType);
			Logger.debug(TAG, "已断开连接");
			postConnectionState(109);
			if (channelType == 2) {
				mobileApp.mConnectAddress.address = "";
			}
		}
	}

	private void postConnectionState(int code) {
		// obj is this connection: MessageDispatcher drops the 109 of one replaced before it arrives
		MessageEvent msgEvent = new MessageEvent.Builder().setCode(code).setCategory(channelType).setObj(this).build();
		ChannelRegistry.get().with(stickyKey, MessageEvent.class).post(msgEvent);
	}

	/**
	 * 连接空闲回调
	 */
	@Override
	public void onIdle() {
	}
}
