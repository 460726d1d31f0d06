/*
 * Eagerly creates the single NetworkStateInfo returned by getInstance.
 */
package com.welvilio.devicestate;

final class NetworkStateInfoHolder {

	static final NetworkStateInfo instance = new NetworkStateInfo((byte) 0);
}
