package com.welvilio.devicestate;

/**
 * Holds the shared DeviceStateInfo instance.
 */
final class DeviceStateInfoHolder {

	/**
	 * Class-holder idiom: the single instance is created when this class is first loaded.
	 */
	static final DeviceStateInfo instance = new DeviceStateInfo((byte) 0);
}
