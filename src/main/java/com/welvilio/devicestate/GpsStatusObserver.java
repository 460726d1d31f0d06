/*
 * Refreshes the shared gpsEnabled flag from LocationManager whenever the watched location-provider
 * setting changes.
 */
package com.welvilio.devicestate;

import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Handler;

final class GpsStatusObserver extends ContentObserver {

	private DeviceStateInfo deviceState;

	GpsStatusObserver(DeviceStateInfo deviceStateInfo, Handler handler) {
		super(null);
		this.deviceState = deviceStateInfo;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		// Relies on locationManager, which initLocationMonitor sets before registering this
		// observer.
		deviceState.gpsEnabled = deviceState.locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		deviceState.logger.info("ContentObserver GPS enabled : " + deviceState.gpsEnabled);
	}

}
