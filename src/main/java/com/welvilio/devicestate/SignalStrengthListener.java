/*
 * Converts each cellular signal-strength update into the shared signalLevel: 1 for a signal of 22
 * ASU or more, 1000 otherwise.
 */
package com.welvilio.devicestate;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class SignalStrengthListener extends PhoneStateListener {
	private NetworkStateInfo networkState;

	SignalStrengthListener(NetworkStateInfo info) {

		networkState = info;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		int level = 0;
		if (signalStrength.isGsm()) {
			if (signalStrength.getGsmSignalStrength() >= 22) {
				level = 1;
				networkState.signalLevel = level;
			} else {
				level = 1000;
				networkState.signalLevel = level;
			}
		} else {
			int asu = 0;
			int dbm = signalStrength.getCdmaDbm();
			// CDMA dBm maps to ASU with truncating division and a clamp to 0..31, e.g. -75 dBm
			// gives 19 and level 1000, -60 dBm gives 26 and level 1.
			asu = (dbm + 113) / 2;
			if (asu > 31) {
				asu = 31;
			}
			if (asu < 0) {
				asu = 0;
			}
			if (asu < 22) {
				level = 1000;
				networkState.signalLevel = level;
			} else {
				level = 1;
				networkState.signalLevel = level;
			}
		}

	}
}
