/*
 * Tracks the device's connection type, mobile subtype and a coarse signal level for the agent.
 * getInstance stores a context in the shared instance and calls refreshNetworkState, which
 * re-reads subtype, ping average and type at most once every five seconds. signalLevel has several
 * writers: the native TCP ping average here, SignalStrengthListener for the cellular signal and
 * WifiPingHandler on a timed loop, and the last write wins. The telephony and Wi-Fi listeners are
 * started and stopped explicitly and use the stored context, so a non-null context has to reach
 * getInstance first.
 */
package com.welvilio.devicestate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.NativeTcpPing;
import com.welvilio.agent.android.util.SystemUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.welvilio.netcollect.NetCollector;

public final class NetworkStateInfo {
	/**
	 * Holds wap, net or wifi and starts as wifi until updateNetworkType reads the active network.
	 */
	private String networkType = "wifi"; // wifi
	private int networkSubtype = -1;
	private String networkSubtypeName = "";
	/**
	 * Either a native ping average or the 1 and 1000 marks written by the signal listeners.
	 */
	int signalLevel = 0;
	WifiManager wifiManager;
	WifiInfo wifiInfo;
	Context context = null;
	private long lastUpdateTime = 0;
	Logger logger = LogManager.getDelegate();

	private WifiPingHandler wifiPingHandler;

	private TelephonyManager telephonyManager;

	private PhoneStateListener mSignalListener;

	NetworkStateInfo(byte b) {
		this();
	}

	private NetworkStateInfo() {
	}

	/**
	 * Returns the shared instance; stores the given context and refreshes the
	 * state when a context is known.
	 */
	public static NetworkStateInfo getInstance(Context ctx) {
		if (null != ctx) {
			NetworkStateInfoHolder.instance.context = ctx;
		}
		if (null != NetworkStateInfoHolder.instance.context) {
			NetworkStateInfoHolder.instance.refreshNetworkState();
		}
		return NetworkStateInfoHolder.instance;
	}

	/**
	 * Refreshes the network state at most once every five seconds.
	 */
	public void refreshNetworkState() {

		long now = SystemClock.elapsedRealtime();

		// Example: after a pass at 20000 ms, calls up to 25000 return at once and one at 25001
		// refreshes; the timestamp is set after all three steps.
		if (now - lastUpdateTime > 5000L) {
			// 1. update the network network sub type
			updateNetworkSubtype();
			// 2.update average ping
			updatePingAverage();
			// 3. update the newest network type
			updateNetworkType();

			lastUpdateTime = now;
		}

	}

	/**
	 * Returns -1 with fields unchanged when there is no service, permission or available network;
	 * Wi-Fi sets subtype -1, mobile copies subtype and name, other types keep old values.
	 */
	public int updateNetworkSubtype() {
		// return network type
		NetworkInfo networkInfo = null;

		final ConnectivityManager connectivityMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityMgr == null) {
			logger.severe("connectivityMgr null");
			return -1;
		}
		try {
			if (SystemUtil.hasPermission(ContextProvider.getContext(), "android.permission.ACCESS_NETWORK_STATE")) {
				networkInfo = connectivityMgr.getActiveNetworkInfo();
			}
		} catch (Exception e) {
			logger.error("getActiveNetworkInfo exception", e);
		}

		if (networkInfo == null || !networkInfo.isAvailable()) {
			logger.severe("networkdInfo null or not available");
			return -1;
		}

		// 设备连接正常
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			networkSubtype = -1;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			networkSubtype = networkInfo.getSubtype();
			networkSubtypeName = networkInfo.getSubtypeName();
		}

		return networkSubtype;

	}

	/**
	 * Returns false and keeps networkType when there is no usable network or an exception occurs;
	 * any connected network other than Wi-Fi and mobile is recorded as net.
	 */
	public boolean updateNetworkType() {
		try {
			ConnectivityManager connectivityMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = null;
			if (SystemUtil.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
				networkInfo = connectivityMgr.getActiveNetworkInfo();
			}

			if (networkInfo == null || !networkInfo.isAvailable()) {
				logger.severe("NetworkInfo null or not available");
				return false;
			}

			String netType = "net";

			// 设备连接正常
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = "wifi";

			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

				// On mobile the lower-cased extra info decides: any text containing wap, or
				// exactly #777, gives wap; everything else, including no extra info, gives net.
				String net = networkInfo.getExtraInfo();
				if (net != null) {
					net = net.toLowerCase();
					if (net.contains("wap") || "#777".equals(net)) {
						netType = "wap";
					} else if (net.contains("net") || net.contains("lte")) {
						netType = "net";
					} else {
						netType = "net";
					}
				} else {
					netType = "net";
				}

			}
			networkType = netType;
			return true;
		} catch (Exception e) {
			logger.error("NetworkInfo Exception", e);
		}
		return false;

	}

	public int updatePingAverage() {

		AgentImpl agentImpl = Agent.getImpl();

		if (agentImpl instanceof AgentImpl)

		{

			NetCollector nc = agentImpl.getNetCollector();

			// signalLevel is replaced only when the collector exists, native code is loaded,
			// hooking is on and TCP ping is enabled; otherwise the last value from any writer is
			// returned.
			if (nc != null && AgentConfig.getInstance().isNeedLoadSo() && nc.isHookEnabled()
					&& AgentConfig.getInstance().isTcpPingEnabled()) {
				signalLevel = NativeTcpPing
						.getInstance()
						.getPingAverage();
			}
		}

		return signalLevel;

	}

	/**
	 * Maps wap to 1, net to 2 and wifi or any other value to 3.
	 */
	public int getNetworkTypeCode() {
		int tempVar = 3;
		if (networkType.equals("wap")) {
			tempVar = 1;
		} else if (networkType.equals("net")) {
			tempVar = 2;
		} else if (networkType.equals("wifi")) {
			tempVar = 3;
		}

		return tempVar;
	}

	public String getNetworkType() {
		return networkType;
	}

	public int getNetworkSubtype() {
		return networkSubtype;
	}

	public String getNetworkSubtypeName() {
		return networkSubtypeName == null ? "" : networkSubtypeName;

	}

	public void startTelephonyListener() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		if (telephonyManager == null) {
			logger.severe("Unable to retrieve reference to TelephonyManager. Disabling TCPPing listener.");
			return;
		}
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			logger.warn("no SIM. Disabling TCPPing listener.");
			return;
		}
		if (mSignalListener == null) {
			mSignalListener = new SignalStrengthListener(this);
		}
		logger.info("start TCPPing listener.");
		telephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void stopTelephonyListener() {
		// Unsubscribes the registered PhoneStateListener and drops the reference.
		if (telephonyManager != null && mSignalListener != null) {
			telephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
		}
		mSignalListener = null;
		telephonyManager = null;
	}

	/**
	 * Starts the Wi-Fi loop by posting message 1 after the configured ping interval;
	 * WifiPingHandler reposts it after each run, so the loop continues until stopWifiListener.
	 */
	public void startWifiListener() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		if (wifiManager == null) {
			logger.severe("Unable to retrieve reference to TelephonyManager. Disabling WifiPing listener.");
			return;
		}

		logger.info("start WifiPing listener.");
		this.getWifiHandler().sendEmptyMessageDelayed(1, AgentConfig.getInstance().getPingInterval());
	}

	/**
	 * Created lazily on the main looper, so every Wi-Fi check runs on the main thread.
	 */
	private WifiPingHandler getWifiHandler() {
		if (wifiPingHandler == null) {
			wifiPingHandler = new WifiPingHandler(this, Looper.getMainLooper(), (byte) 0);
		}
		return wifiPingHandler;
	}

	/**
	 * A null wifiManager means the loop was never started; removing the pending message 1 ends the
	 * loop, since it continues only by handleMessage reposting it.
	 */
	public void stopWifiListener() {
		if (wifiManager == null) {
			return;
		}

		if (getWifiHandler().hasMessages(1))
			getWifiHandler().removeMessages(1);
	}

}
