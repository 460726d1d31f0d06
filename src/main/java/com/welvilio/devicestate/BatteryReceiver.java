/*
 * Turns each battery broadcast into a whole percentage stored in the shared DeviceStateInfo.
 */
package com.welvilio.devicestate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {

	private DeviceStateInfo deviceState;

	BatteryReceiver(DeviceStateInfo info) {

		deviceState = info;

	}

	@Override
	public void onReceive(Context context, Intent batteryStatus) {
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Integer division truncates, e.g. level 45 of scale 50 gives 90; if the extras are absent
		// the defaults give 0 of 100.
		deviceState.batteryLevel = level * 100 / scale;

	}

}
