/*
 * Copies the latitude and longitude of each location update into the shared DeviceStateInfo and
 * removes itself when the network provider is disabled.
 */
package com.welvilio.devicestate;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {

	private DeviceStateInfo deviceState;

	GpsLocationListener(DeviceStateInfo info) {
		deviceState = info;
	}

	@Override
	public void onLocationChanged(Location location) {
		deviceState.gpsLatitude = location.getLatitude();
		deviceState.gpsLongitude = location.getLongitude();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Disabling any other provider is ignored; after removal, startLocationListening must run
		// again to resume updates.
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			DeviceStateInfo.unregisterLocationListener(deviceState);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
