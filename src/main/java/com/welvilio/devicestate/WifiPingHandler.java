/*
 * Runs the periodic Wi-Fi check on the looper it is given: each message 1 reads the current
 * connection's RSSI into the shared signalLevel and reposts itself after the configured ping
 * interval.
 */
package com.welvilio.devicestate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.agent.android.util.SystemUtil;
import com.welvilio.core.AgentConfig;

/**
 * Periodically reads the Wi-Fi signal strength and updates the signal level.
 */
public final class WifiPingHandler extends Handler {

	private NetworkStateInfo networkState;

	WifiPingHandler(NetworkStateInfo info, Looper lp, byte b) {
		this(info, lp);
	}

	private WifiPingHandler(NetworkStateInfo info, Looper lp) {

		super(lp);

		networkState = info;

	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			// Dropping any other queued message 1 collapses duplicates, so two startWifiListener
			// calls still leave one pending check after this run.
			removeMessages(1);
			if (networkState.wifiManager == null) {
				networkState.logger
						.severe("Wifi has changed disconnected now.");
			} else {
				try {
					boolean wifiPermission = SystemUtil.hasPermission(networkState.context,
							"android.permission.ACCESS_WIFI_STATE");
					// Without the permission wifiInfo keeps whatever an earlier run stored.
					if (wifiPermission) {
						networkState.wifiInfo = networkState.wifiManager
								.getConnectionInfo();
					}
				} catch (Throwable e) {
					networkState.logger
							.error("java.lang.SecurityException,This Crash Caused By ANR , PLS To Fix ANR , This Trace May Be Not Useful!",
									e);
					// Reposting before break keeps the loop alive after a failed read.
					sendEmptyMessageDelayed(1, AgentConfig.getInstance()
							.getPingInterval());
					break;
				}
				if (networkState.wifiInfo == null) {
					networkState.logger
							.severe("Wifi has changed disconnected now.");
				} else {

					int dbm = networkState.wifiInfo.getRssi();

					// For example -65 dBm gives 1000 and -45 dBm gives 1.
					if (dbm < -50) {
						networkState.signalLevel = 1000;
					} else {
						networkState.signalLevel = 1;
					}
				}
			}

			sendEmptyMessageDelayed(1, AgentConfig.getInstance()
					.getPingInterval());
			break;
		default:
			super.handleMessage(message);
		}
	}

}
