/*
 * Holds the single FpsMonitor, built when this class first loads.
 */
package com.welvilio.fps;

final class FpsMonitorHolder {
	static final FpsMonitor instance= new FpsMonitor((byte) 0);
}
