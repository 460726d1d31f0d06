/*
 * Holds the frame rate measured over one window and the window's time in µs since the uptime
 * baseline.
 */
package com.welvilio.fps;

final class FpsBean {
	public long occurTimeUs;
	public int fpsValue;
	public FpsBean(FpsMonitor fpsMonitor,long timeInUs, int fpsValue)
	{
		this.occurTimeUs = timeInUs;
		this.fpsValue = fpsValue;
	}
	@Override
	public String toString() {
		return "FpsBean [mOccurTimeUs=" + occurTimeUs + ", mFpsValue="
				+ fpsValue + "]";
	}
}
