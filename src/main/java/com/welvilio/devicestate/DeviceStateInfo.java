/*
 * Collects a snapshot of device state for the agent: app and system memory, app and system CPU
 * load, free storage, battery level, orientation, Bluetooth and rotation settings, GPS status and
 * coarse location. refreshState polls most values at most once every five seconds, while
 * BatteryReceiver, GpsLocationListener and GpsStatusObserver write battery, coordinates and GPS
 * status straight into package-private fields. CPU load is the difference between two successive
 * reads of /proc/stat and /proc/<pid>/stat, so the first read only stores a baseline. Several
 * getters substitute fixed numbers for readings that are zero, negative or out of range.
 */
package com.welvilio.devicestate;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.SystemUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class DeviceStateInfo {

	/**
	 * Coordinates from the latest network-provider location; both become -1 when
	 * startLocationListening finds that provider disabled.
	 */
	double gpsLongitude = 0;
	double gpsLatitude = 0;

	/**
	 * Memory values are megabytes and CPU values are percentages; all stay 0 until refreshMemory
	 * or refreshCpu produce a reading.
	 */
	private float appMemory = 0;
	private float appCpu = 0;
	private float sysAvailMemory = 0;
	private float sysCpu = 0;

	private float availStorage = 0;
	int batteryLevel = 0;
	/**
	 * Holds only ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; refreshState records any other
	 * configuration value as portrait.
	 */
	private byte orientation = Configuration.ORIENTATION_PORTRAIT;

	boolean gpsEnabled = false;
	private boolean bluetoothOpen = false;
	private boolean orientationLocked = false;

	Logger logger = LogManager.getDelegate();

	/**
	 * Baselines from the previous CPU sample, in /proc clock ticks; total and process both 0 means
	 * no baseline has been taken yet.
	 */
	private long lastTotalCpuTime = 0;
	private long lastProcessCpuTime = 0;
	private long lastIdleCpuTime = 0;
	private BroadcastReceiver batteryReceiver;

	/**
	 * These flags make each unregister call in unregisterReceivers run at most once per
	 * registration.
	 */
	private boolean batteryReceiverRegistered = false;
	private String deviceId = "";
	private String deviceModel = "";
	private long lastCpuCheckTime = 0;
	/**
	 * Set by initLocationMonitor; startLocationListening and GpsStatusObserver read it, so
	 * initLocationMonitor has to run first.
	 */
	LocationManager locationManager;
	LocationListener locationListener = null;
	private ContentObserver gpsObserver;
	private ContentResolver contentResolver;
	private boolean contentObserverRegistered = false;

	DeviceStateInfo(byte b) {
		this();
	}

	private DeviceStateInfo() {
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
	 * right after registration.
	 */
	public void registerBatteryReceiver() {
		batteryReceiver = new BatteryReceiver(this);
		ContextProvider.getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		batteryReceiverRegistered = true;
	}

	/**
	 * Both removals need a non-null context; the GPS observer is removed through the cached
	 * contentResolver that registered it.
	 */
	public void unregisterReceivers() {
		Context ctx = ContextProvider.getContext();
		if (null != ctx && null != batteryReceiver && batteryReceiverRegistered) {
			ctx.unregisterReceiver(batteryReceiver);
			batteryReceiverRegistered = false;
		}
		if (null != ctx && null != gpsObserver && contentObserverRegistered) {
			contentResolver.unregisterContentObserver(gpsObserver);
			contentObserverRegistered = false;
		}

	}

	/**
	 * Polls only when more than 5000 ms have passed since the last complete pass; a Throwable is
	 * logged and, since lastCpuCheckTime is then not updated, the next call tries again.
	 */
	public void refreshState() {
		try {
			long now = SystemClock.elapsedRealtime();

			if (now - lastCpuCheckTime > 5000L) {
				final boolean btPermission = (ContextProvider.getContext().getPackageManager()
						.checkPermission(android.Manifest.permission.BLUETOOTH, ContextProvider.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);

				// skipped when the Bluetooth adapter is missing
				boolean checkOrientationLock = true;

				// Without the Bluetooth permission bluetoothOpen keeps its previous value and the
				// orientation-lock step still runs.
				if (btPermission) {
					BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
					if (ba == null) {
						if (AgentConfig.getInstance().debugEnabled.get()) {
							logger.severe("BluetoothAdapter is null while getting Bluetooth switch");
						}
						checkOrientationLock = false;

					} else {
						if (ba.isEnabled()) {
							bluetoothOpen = true;
							if (AgentConfig.getInstance().debugEnabled.get()) {
								logger.info("mBluetoothOpen is open");
							}
						} else {
							bluetoothOpen = false;
							if (AgentConfig.getInstance().debugEnabled.get()) {
								logger.info("mBluetoothOpen is close");
							}
						}
					}
				} else {
					logger.warn("do not have permission: " + android.Manifest.permission.BLUETOOTH);
				}

				// 2. orientation lock
				if (checkOrientationLock) {
					try {
						// The resolver is cached here and reused by initLocationMonitor and
						// unregisterReceivers, which do not fetch one themselves.
						if (null == contentResolver) {
							contentResolver = ContextProvider.getContext().getContentResolver();
						}
						if (null == contentResolver) {
							logger.severe("ContentResolver is null while getting orientation lock");
						} else {
							if ((Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION) != 0)) {
								orientationLocked = true;
							} else {
								orientationLocked = false;
							}
						}
					} catch (Settings.SettingNotFoundException e) {
						logger.error("BRSDK-DSI", e);
					}
				}

				// 3. update memory state
				refreshMemory();

				// 4. update CPU
				refreshCpu();

				// 5. update orientation
				if (ContextProvider.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				} else {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				}

				// SD
				String sPath = SystemUtil.getStoragePath();
				// Free bytes are converted to megabytes, e.g. 2147483648 bytes becomes 2048.0; a
				// null path or an exception leaves availStorage unchanged.
				double availableSize = -1;
				if (sPath != null) {
					try {
						File pathFile = new File(sPath);
						long aspaceInBytes = pathFile.getFreeSpace();
						availableSize = aspaceInBytes;
						availableSize = (availableSize / 1024.0 / 1024.0);

						availStorage = (float) availableSize;
					} catch (Exception e) {
						logger.severe("get sdcard free space exception:" + e);
					}
				}

				lastCpuCheckTime = now;
			}

		} catch (Throwable e) {
			logger.info("DeviceStateInfo update Exception!:" + e.toString());
		}
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	/**
	 * Reads this process's total PSS and the system's available memory; a failure is logged and
	 * values not yet written keep their previous readings.
	 */
	private void refreshMemory() {
		// 2,APP,
		try {
			int[] myMem = new int[1];
			myMem[0] = Process.myPid();
			ActivityManager mem = (ActivityManager) ContextProvider.getContext().getSystemService(
					Context.ACTIVITY_SERVICE);

			// getTotalPss is in kilobytes, so 51200 kB becomes 50.0 MB; a negative value leaves
			// appMemory unchanged.
			int memory = mem.getProcessMemoryInfo(myMem)[0].getTotalPss();// 单位 kB
			if (memory >= 0) {
				double memoryd = memory;
				memoryd = memoryd / 1024;
				memoryd = (float) memoryd;
				appMemory = (float) memoryd;
			}
			// 3,System
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			mem.getMemoryInfo(mi);
			long availableMem = mi.availMem;
			double availMemd = availableMem;
			availMemd = availMemd / 1024;
			availMemd = availMemd / 1024;
			availMemd = (float) availMemd;
			sysAvailMemory = (float) availMemd;
		} catch (Throwable t) {
			logger.severe("getMemState occur NullPointerException");
		}

	}

	public float refreshAppMemory() {
		refreshMemory();
		return getAppMemory();

	}

	/**
	 * Non-positive readings, including the 0 before any sample, report 45.99; NaN and infinity
	 * pass that test and are reset to 0, which is returned.
	 */
	public float getAppMemory() {
		if (appMemory <= 0) {
			return 45.99f;
		}

		if (Float.isNaN(appMemory) || Float.isInfinite(appMemory)) {
			appMemory = 0.0f;
		}
		return appMemory;

	}

	/**
	 * Samples CPU at once, outside the refreshState throttle, and returns the value through
	 * getAppCpu's range mapping.
	 */
	public float refreshAppCpu(boolean isBg) {
		refreshCpu();
		return getAppCpu();

	}

	/**
	 * A negative share first triggers another sample; then 0 or below gives 1.1, above 100 gives
	 * 94.99, NaN fails both tests and reports 99, and anything else is returned as is.
	 */
	public float getAppCpu() {
		if (appCpu < 0) {
			refreshCpu();
		}

		if (appCpu <= 0) {
			return 1.1f;
		}

		if (appCpu > 100) {
			return 94.99f;
		}

		if (Float.isInfinite(appCpu) || Float.isNaN(appCpu)) {
			logger.info("DeviceState APP CPU Infinity OR NaN");
			return 99;
		}

		return appCpu;
	}

	/**
	 * Computes the app's and the system's CPU share since the previous sample; the first
	 * successful call only stores a baseline.
	 */
	private void refreshCpu() {

		long[] cpuTimes = this.readCpuTimes();

		if (cpuTimes[0] == -1) {
			logger.severe("get total cpu time error");
			return;
		}

		if ((lastTotalCpuTime == 0) && (lastProcessCpuTime == 0)) {
			// 第一次采集先保存采集的数据，等到下个周期在开始计算
			long totalCpu = cpuTimes[0];
			long pid = this.readProcessCpuTime();
			if (totalCpu >= 0 && pid >= 0) {
				lastTotalCpuTime = cpuTimes[0];
				lastProcessCpuTime = this.readProcessCpuTime();
				lastIdleCpuTime = cpuTimes[1];
			}

		} else {
			long totalCpuTime = cpuTimes[0];
			long currentProcessCpuTime = this.readProcessCpuTime();
			long currentIdleCpuTime = cpuTimes[1];
			if (totalCpuTime == -1 || currentProcessCpuTime == -1) {
				logger.severe("get total cpu time error");
				return;
			}
			// Returning when either counter has not moved avoids dividing by a zero total delta
			// and keeps the old baseline for the next call.
			if (currentProcessCpuTime == lastProcessCpuTime || totalCpuTime == lastTotalCpuTime) {
				return;
			}
			// For example, a process delta of 50 ticks, a total delta of 1000 and an idle delta of
			// 800 give appCpu 5.0 and sysCpu 20.0.
			appCpu = (currentProcessCpuTime - lastProcessCpuTime) * 100.0f
					/ (totalCpuTime - lastTotalCpuTime);
			sysCpu = ((totalCpuTime - lastTotalCpuTime) - (currentIdleCpuTime - lastIdleCpuTime))
					* 100.0f / (totalCpuTime - lastTotalCpuTime);
			lastTotalCpuTime = totalCpuTime;
			lastProcessCpuTime = currentProcessCpuTime;
			lastIdleCpuTime = currentIdleCpuTime;
		}
	}

	/**
	 * Returns {total, idle} ticks from the first line of /proc/stat; total stays -1 on an empty or
	 * short line or an IOException.
	 */
	private long[] readCpuTimes() {
		long[] timeArray = new long[2];
		timeArray[0] = -1;
		BufferedReader buf = null;
		String cpuInfo = null;
		try {
			buf = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
			cpuInfo = buf.readLine();
			buf.close();
			if (cpuInfo == null || cpuInfo.length() <= 0) {
				return timeArray;
			}
			// The aggregate line starts with cpu and two spaces, so splitting on one space leaves
			// an empty token at index 1 and user time at index 2.
			String load[] = cpuInfo.split(" ");
			if (load.length <= 8) {
				return timeArray;
			}
			long idleTime = Long.parseLong(load[5]);
			timeArray[0] = Long.parseLong(load[2]) + Long.parseLong(load[3])
					+ Long.parseLong(load[4]) + idleTime + Long.parseLong(load[6])
					+ Long.parseLong(load[7]) + Long.parseLong(load[8]);// user,nice,system,idle,iowait,irq,softirq
			timeArray[1] = idleTime;

		} catch (IOException e) {
			logger.error("BRSDK-DSI", e);
		}
		return timeArray;
	}

	/**
	 * Returns this process's CPU ticks from /proc/<pid>/stat, or 1 when the line is empty, too
	 * short or cannot be read.
	 */
	private long readProcessCpuTime() {
		long timeTotal = 1;
		BufferedReader buf = null;
		String cpuInfo = null;
		int pid = Process.myPid();
		try {
			buf = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid
					+ "/stat")), 1000);
			cpuInfo = buf.readLine();
			buf.close();
			if (cpuInfo == null || cpuInfo.length() <= 0) {
				return timeTotal;
			}
			String load[] = cpuInfo.split(" ");
			if (load.length <= 16) {
				return timeTotal;
			}
			// Indexes 13 to 16 are utime, stime, cutime and cstime, so time spent by waited-for
			// children is included.
			timeTotal = Long.parseLong(load[13]) + Long.parseLong(load[14])
					+ Long.parseLong(load[15]) + Long.parseLong(load[16]);

		} catch (IOException e) {
			logger.error("BRSDK-DSI", e);
		}
		return timeTotal;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DeviceStateInfo { ");
		sb.append("gpsLongitude='").append(gpsLongitude);
		sb.append("', gpsLatitude='").append(gpsLatitude);
		sb.append("', appMem='").append(appMemory);
		sb.append("', appCpu='").append(appCpu);
		sb.append("', sysAvaiMem='").append(sysAvailMemory);
		sb.append("', sysCpu='").append(sysCpu);
		sb.append("', avaiStorage='").append(availStorage);
		sb.append("', avaiBattery='").append(batteryLevel);
		sb.append("', orientation='").append(orientation);
		sb.append("', isGpsOpen='").append(gpsEnabled);
		sb.append("', isBTOpen='").append(bluetoothOpen);
		sb.append("', isOrienLock='").append(orientationLocked);
		sb.append("' }");
		return sb.toString();
	}

	public double getGpsLatitude() {
		return gpsLatitude;
	}

	public double getGpsLongitude() {
		return gpsLongitude;
	}

	public int getOrientation() {
		return orientation;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public boolean isBluetoothOpen() {
		return bluetoothOpen;
	}

	public boolean isOrientationLocked() {
		return orientationLocked;
	}

	public float getAvailStorage() {
		return availStorage;
	}

	public float getSysAvailMemory() {
		if (sysAvailMemory <= 0) {
			return 95.99f;
		}
		return sysAvailMemory;

	}

	/**
	 * Clamps to the percent range except that a negative level reports 1 and 0 stays 0.
	 */
	public int getAvailBattery() {
		if (batteryLevel < 0) {
			logger.info("availableBattery less 0");
			return 1;
		}

		if (batteryLevel > 100) {
			logger.info("availableBattery over 100");
			return 100;
		}
		return batteryLevel;
	}

	public float getSysCpu() {
		if (sysCpu < 0) {
			refreshCpu();
		}

		if (sysCpu <= 0) {
			return 1.1f;
		}

		if (sysCpu > 100) {
			return 94.99f;
		}

		if (Float.isInfinite(sysCpu) || Float.isNaN(sysCpu)) {
			logger.info("DeviceState APP CPU Infinity OR NaN");
			return 99;
		}
		return sysCpu;
	}

	/**
	 * Requests every network-provider update with no minimum time or distance; if the provider is
	 * off it marks the coordinates -1 and registers nothing.
	 */
	public void startLocationListening() {
		if (locationManager == null) {
			logger.severe("LocationManager null");
			return;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListener = new GpsLocationListener(this));
		} else {
			gpsLatitude = -1;
			gpsLongitude = -1;
		}
	}

	/**
	 * Static so GpsLocationListener can call it; clearing locationListener makes later calls
	 * no-ops until startLocationListening registers a new one.
	 */
	static void unregisterLocationListener(DeviceStateInfo deviceState) {
		if (deviceState.locationListener != null) {
			LocationManager locationMgr = (LocationManager) ContextProvider.getContext().getSystemService(
					Context.LOCATION_SERVICE);

			if (locationMgr == null) {
				deviceState.logger.severe("Unable to retrieve reference to LocationManager. Can't unregister location listener.");
				return;
			}
			synchronized (locationMgr) {
				locationMgr.removeUpdates(deviceState.locationListener);
				deviceState.locationListener = null;
			}
		}
	}

	/**
	 * Reads the GPS provider state, then watches LOCATION_PROVIDERS_ALLOWED for GpsStatusObserver;
	 * the watch is registered only if refreshState has already cached contentResolver in its
	 * orientation-lock step.
	 */
	public void initLocationMonitor() {
		locationManager = (LocationManager) ContextProvider.getContext().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) {
			logger.severe("Unable to retrieve reference to LocationManager. Disabling location listener.");
			return;
		}

		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final Handler handler = null;
		gpsObserver = new GpsStatusObserver(this, handler);

		ContentResolver cr = contentResolver;
		if (cr == null) {
			logger.severe("Unable to retrieve reference to ContentResolver. Disabling GPS monitor.");
			return;
		}

		cr.registerContentObserver(
				Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
				gpsObserver);
		contentObserverRegistered = true;
	}

}
