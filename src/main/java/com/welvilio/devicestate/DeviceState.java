package com.welvilio.devicestate;

import android.content.Context;
import android.os.PowerManager;

import com.welvilio.agent.android.util.ContextProvider;

/**
 * The device state that a captured network event is stamped with.
 */
public final class DeviceState {
    private DeviceState() {
    }

    public static int getBatteryLevel() {
        return DeviceStateInfoHolder.instance.getAvailBattery();
    }

    public static int getNetworkType() {
        return NetworkStateInfo.getInstance(ContextProvider.getContext()).getNetworkSubtype();
    }

    /** 1 while the screen is on, 0 while it is off. */
    public static int getScreenState() {
        Context context = ContextProvider.getContext();
        if (context == null) {
            // Reported as screen on while there is no context yet.
            return 1;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager also counts as screen on.
        return pm == null || pm.isScreenOn() ? 1 : 0;
    }

    public static int getOrientation() {
        return DeviceStateInfoHolder.instance.getOrientation();
    }
}
