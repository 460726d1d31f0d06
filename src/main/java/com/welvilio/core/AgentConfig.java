/*
 * Keeps one shared set of agent settings: feature switches, limits, server endpoints and the clock
 * baselines that the agent's timestamps are measured from. Most values sit in atomic holders, so
 * each get or set is one atomic step; a few strings, allLaunchFlag and the prefs fields are plain.
 * The private constructor fixes the start-up defaults. Once a Context exists, loadFromPrefs may
 * overwrite report switches from ConfigStore. updateHosts resolves server URLs into ip:port sets
 * that getJniConfig later joins, and static helpers turn SystemClock readings into times relative
 * to the baselines.
 */
package com.welvilio.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.DeviceIdUtil;
import com.welvilio.logging.AndroidLogger;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**Holds the agent's runtime configuration and feature switches.<br>
 * USAGE: AgentConfig.getInstance().isReady()</br>  
 */
public final class AgentConfig {

	public static final Logger LOG = new AndroidLogger();
	public static final Logger logger = LogManager.getDelegate();


	/**
	 * Filled only by updateHosts for the TCPING type, with one ip:port per resolved address; such
	 * a call replaces the whole array, and the field is null before the first one.
	 */
	private static String[] tcpingAddresses;

	public static Lock lock = new ReentrantLock();
	
	public static String getBlank()
	{
		return "";
	}

	/**
	 * <br> Returns the singleton instance of AgentConfig.
	 */

	public static AgentConfig getInstance() {
		return AgentConfigHolder.instance;
	}

	private String appKey = "";
	/**
	 * Resolved server endpoints as ip:port (IPv6 in brackets), one set per server kind, filled by
	 * updateHosts; the config and upload sets are what getJniConfig joins.
	 */
	private Set<String> configHosts = new HashSet<String>();
	private Set<String> uploadHosts = new HashSet<String>();
	private Set<String> tcpingHosts = new HashSet<String>();

	private AtomicBoolean reportInteract = new AtomicBoolean(false);
	private AtomicBoolean reportWebView = new AtomicBoolean(false);
	private AtomicBoolean cralshTrail = new AtomicBoolean(false);
	private AtomicBoolean reportAnr = new AtomicBoolean(false);

	private AtomicBoolean ptrace = new AtomicBoolean(false);
	private AtomicBoolean reportCrash = new AtomicBoolean(false);
	private AtomicBoolean safeGuard = new AtomicBoolean(false);
	private AtomicBoolean mergeEnable = new AtomicBoolean(false);
	private AtomicBoolean loadSo = new AtomicBoolean(false);
	private AtomicBoolean fpsEnabled = new AtomicBoolean(false); // 默认false

	private AtomicBoolean reportSession = new AtomicBoolean(false);
	private AtomicBoolean reportActionActivity = new AtomicBoolean(false);
	private AtomicBoolean jsBridgeEnabled = new AtomicBoolean(false);

	private AtomicBoolean reportActivity = new AtomicBoolean(false);
	private AtomicBoolean startupReady = new AtomicBoolean(false);
	private AtomicBoolean ignoreLaunch = new AtomicBoolean(false);
	private AtomicBoolean lagAllowed = new AtomicBoolean(false);
	private AtomicBoolean crashTrailDone = new AtomicBoolean(false);
	private AtomicBoolean locationService = new AtomicBoolean(false);
	private AtomicBoolean initialized = new AtomicBoolean(false);

	private AtomicBoolean tcpPingEnabled = new AtomicBoolean(true);

	private AtomicBoolean toastEnable = new AtomicBoolean(false);
	private AtomicBoolean logEnable = new AtomicBoolean(true);
	private AtomicBoolean flagS = new AtomicBoolean(false);
	public AtomicBoolean flagD = new AtomicBoolean(false);
	public AtomicBoolean flagE = new AtomicBoolean(false);
	public AtomicBoolean flagF = new AtomicBoolean(false);
	private AtomicBoolean ready = new AtomicBoolean(false);

	/**
	 * Read by FpsLagModule to decide whether start and stop log a line.
	 */
	public AtomicBoolean debugEnabled = new AtomicBoolean(false);
	/**
	 * Raw DNS and socket events are also written to the backup file (getNetBackupData) on each
	 * upload.
	 */
	public AtomicBoolean netBackupEnabled = new AtomicBoolean(false);
	private AtomicBoolean gzipEnabled = new AtomicBoolean(true);

	private AtomicInteger maxLogSize = new AtomicInteger(10 * 1024);
	/**
	 * A one-second window is queued by FpsMonitor when its dropped-frame count is at least 60
	 * minus this value, which is 20 at the default of 40.
	 */
	private AtomicInteger fpsLimit = new AtomicInteger(40);
	private AtomicInteger timeoutMs = new AtomicInteger(5 * 1000);
	private AtomicReference<Float> sizeLimit = new AtomicReference<Float>((float) (1400));

	/**
	 * uptime baseline in ms, taken from SystemClock.uptimeMillis()
	 */
	private AtomicLong uptimeBase = new AtomicLong(SystemClock.uptimeMillis());
	/*
	 * elapsed-realtime baseline in ms
	 */
	private AtomicLong elapsedBase = new AtomicLong(SystemClock.elapsedRealtime());


	private boolean allLaunchFlag = false;
	private AtomicBoolean systemLogcat = new AtomicBoolean(false);
	private AtomicBoolean asyncStart = new AtomicBoolean(true);
	private AtomicBoolean needLoadSo = new AtomicBoolean(true);

	/**
	 * Set by updateHosts only for the CONFIG type, so it stays null until such a call resolves its
	 * host.
	 */
	private String deviceId;

	public static String getDeviceId() {
		return AgentConfigHolder.instance.deviceId;
	}

	/**
	 * Returns the shared static array itself, which is null until a TCPING update has run.
	 */
	public static String[] getTcpingAddresses() {
		return tcpingAddresses;
	}

	/**
	 * Package-private route to the private constructor; the byte argument is ignored.
	 */
	AgentConfig(byte unused) {
		this();
	}

	/**
	 * Runs after the field initializers, so these values win over them. Crash reporting, launch
	 * ignoring, startup readiness, crash trail, safe guard, loadSo, session reporting and
	 * initialized all start true here, although their fields are declared false. launchRate
	 * becomes 1.
	 */
	private AgentConfig() {
		userId = "";
		reportCrash.getAndSet(true);
		ignoreLaunch.getAndSet(true);
		startupReady.getAndSet(true);
		launchRate = 1;
		reportInteract.getAndSet(false);
		cralshTrail.getAndSet(true);
		reportWebView.getAndSet(false);
		reportAnr.getAndSet(false);
		ptrace.getAndSet(false);
		safeGuard.getAndSet(true);
		loadSo.getAndSet(true);
		fpsEnabled.getAndSet(false);
		lagAllowed.getAndSet(false);
		toastEnable.getAndSet(false);
		logEnable.getAndSet(true);
		mergeEnable.getAndSet(false);
		reportSession.getAndSet(true);
		reportActivity.getAndSet(false);
		reportActionActivity.getAndSet(false);
		jsBridgeEnabled.getAndSet(false);
		initialized.getAndSet(true);
		allLaunchFlag = false;
		systemLogcat.getAndSet(false);
		locationService.getAndSet(false);
		asyncStart.getAndSet(true);
	}

	/**
	 * Needs a Context from ContextProvider; without one it changes nothing and returns false.
	 * Otherwise it opens the private "configuration" prefs and keeps them and an editor in prefs
	 * and prefsEditor. It then overwrites nine report switches from ConfigStore, each falling back
	 * to the default given beside its key. Note that "configResponseNet" feeds loadSo and
	 * "configResponseLag" feeds fpsEnabled.
	 */
	protected boolean loadFromPrefs() {
		Context context = null;
		if ((context = ContextProvider.getContext()) == null) {
			return false; 
		}
		prefs = context.getSharedPreferences("configuration", 0);
		prefsEditor = prefs.edit();

		reportCrash.getAndSet(ConfigStore.getBoolean("configResponseCrash", true));
		reportInteract.getAndSet(ConfigStore.getBoolean("configResponseInteract", false));
		reportWebView.getAndSet(ConfigStore.getBoolean("configResponseWebView", false));
		reportAnr.getAndSet(ConfigStore.getBoolean("configResponseANR", false));
		loadSo.getAndSet(ConfigStore.getBoolean("configResponseNet", true));
		fpsEnabled.getAndSet(ConfigStore.getBoolean("configResponseLag", false));
		reportSession.getAndSet(ConfigStore.getBoolean("configResponseSession", true));
		reportActivity.getAndSet(ConfigStore.getBoolean("configResponseActivity", false));
		reportActionActivity.getAndSet(ConfigStore.getBoolean("configResponseActionActivity", false));
		return true;
	}
	public boolean isReady() {
		return ready.get();
	}

	public void setMaxLogSize(int size) {
		maxLogSize.getAndSet(size);
	}

	public int getMaxLogSize() {
		return maxLogSize.get();
	}

	public void setFpsLimit(int fpsLimit) {
		this.fpsLimit.getAndSet(fpsLimit);
	}

	public int getFpsLimit() {
		return fpsLimit.get();
	}


	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs.getAndSet(timeoutMs);
	}

	public int getTimeoutMs() {
		return timeoutMs.get();
	}

	public void setSizeLimit(float sizeLimit) {
		this.sizeLimit.getAndSet(sizeLimit);
	}
	public float getSizeLimit() {
		return sizeLimit.get();
	}
	public void setLagAllowed(boolean lagAllowed) {
		this.lagAllowed.getAndSet(lagAllowed);
	}
	public boolean isLagAllowed() {
		return lagAllowed.get();
	}
	public boolean isLoadSo() {
		return loadSo.get();
	}
	public void setLoadSo(boolean loadSo) {
		this.loadSo.getAndSet(loadSo);
	}
	public boolean isNeedLoadSo() {
		return needLoadSo.get();
	}

	public void setNeedLoadSo(boolean needLoadSo) {
		this.needLoadSo.getAndSet(needLoadSo);
	}

	public boolean isFpsEnabled() {
		return fpsEnabled.get();
	}
	public void setFpsEnabled(boolean fpsEnabled) {
		this.fpsEnabled.getAndSet(fpsEnabled);
	}

	/**
	 * Turns true only through resetCrashTrail.
	 */
	public boolean isCrashTrailDone() {
		return crashTrailDone.get();
	}

	public long getUptimeBase() {
		return uptimeBase.get();
	}

	/**
	 * Moving the baseline shifts every later result of toUptimeUs, uptimeUs and getUptimeMs, and
	 * the absolute times that FpsLagModule rebuilds from it; values already computed against the
	 * old baseline are not adjusted.
	 */
	public void setUptimeBase(long uptimeBase) {
		this.uptimeBase.getAndSet(uptimeBase);
	}
	/**
	 * Only getElapsedMs reads this baseline.
	 */
	public void setElapsedBase(long elapsedBase) {
		this.elapsedBase.getAndSet(elapsedBase);
	}
	
	private float launchRate;
	
	private String extraInfo = "";
	public String getExtraInfo() {
		return extraInfo;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setFlagS(boolean flagS) {
		this.flagS.getAndSet(true);
	}
	
	public void setReady(boolean ready){
		this.ready.getAndSet(ready);
	}
	
	private String token = "";
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	private AtomicInteger sessionTimeout = new AtomicInteger(5 * 60 * 1000);
	public void setSessionTimeout(int timeout) {
		this.sessionTimeout.getAndSet(timeout);
	}

	public int getSessionTimeout() {
		return sessionTimeout.get();
	}
	private AtomicInteger maxLagFrames = new AtomicInteger(20);

	public void setMaxLagFrames(int frames) {
		this.maxLagFrames.getAndSet(frames);
		;
	}
	public int getMaxLagFrames() {
		return maxLagFrames.get();
	}
	
	private String userId = "";
	public void setUserId(String p) {
		this.userId = p;
	}
	public String getUserId() {
		return userId;
	}

	public void setSafeGuard(boolean enabled) {
		this.safeGuard.getAndSet(enabled);
	}

	public boolean isSafeGuard() {
		return safeGuard.get();
	}

	public void setMergeEnabled(boolean enabled) {
		this.mergeEnable.getAndSet(enabled);
	}

	public boolean isMergeEnabled() {
		return mergeEnable.get();
	}

	public void setReportCrash(boolean reportCrash) {
		this.reportCrash.getAndSet(reportCrash);
	}

	public void setPtrace(boolean ptrace) {
		this.ptrace.getAndSet(ptrace);
	}

	public boolean isPtrace() {
		return ptrace.get();
	}

	public void setReportInteract(boolean reportInteract) {
		logger.info("report interact : " + reportInteract);
		this.reportInteract.getAndSet(reportInteract);

	}

	public boolean isReportInteract() {
		return reportInteract.get();
	}

	public void setReportWebView(boolean reportWebView) {
		logger.info("report Webview : " + reportWebView);
		this.reportWebView.getAndSet(reportWebView);
	}
	
	public boolean isReportWebView() {
		return reportWebView.get();
	}

	/**
	 * Set by loadFromPrefs, and null until it finds a Context.
	 */
	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;

	/**
	 * True from the constructor until resetCrashTrail clears it.
	 */
	public boolean isCrashTrail() {
		return cralshTrail.get();
	}

	public void setReportAnr(boolean reportAnr) {
		logger.info("report ANR : " + reportAnr);
		this.reportAnr.getAndSet(reportAnr);
	}

	public boolean isReportAnr() {
		return reportAnr.get();
	}
	
	private List<String> customHosts = null;
	/**
	 * Null input is ignored. The first non-null list is stored as given, so later calls add into
	 * that same list object, and repeated hosts are kept.
	 */
	public void addCustomHosts(List<String> hosts) {
		if (hosts == null) {
			return;
		}
		
		if (customHosts == null) {
			customHosts = hosts;
			return;
		}
		
		customHosts.addAll(hosts);
	}
	
	public List<String> getCustomHosts() {
		return this.customHosts;
	}


	/**
	 * Stays null until setAppVersion, so getAppVersion can return null.
	 */
	private String appVersion = null;
	private String channelId = "";

	public void setReportSession(boolean reportSession) {
		this.reportSession.getAndSet(reportSession);
	}

	public boolean isReportSession() {
		return reportSession.get();
	}

	public void setReportActionActivity(boolean reportActionActivity) {
		this.reportActionActivity.getAndSet(reportActionActivity);
	}
	public boolean isReportActionActivity() {
		return reportActionActivity.get();
	}

	public void setReportActivity(boolean reportActivity) {
		this.reportActivity.getAndSet(reportActivity);
	}

	public boolean isReportActivity() {
		return reportActivity.get();
	}

	public void setIgnoreLaunch(boolean ignore) {
		this.ignoreLaunch.getAndSet(ignore);
	}

	public boolean isAllLaunch() {
		return allLaunchFlag;
	}

	private AtomicInteger pingInterval = new AtomicInteger(5 * 1000);

	public void setPingConfig(boolean enable, int pingInterval) {
		this.tcpPingEnabled.getAndSet(enable);
		this.pingInterval.getAndSet(pingInterval);
	}

	public void setAppVersion(String version) {
		logger.info("defined app version : " + version);
		appVersion = version;
	}

	public void setAllLaunch(boolean isAllLunch) {
		this.allLaunchFlag = isAllLunch;
	}

	public void setLaunchRate(float rate) {
		this.launchRate = rate;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setToast(boolean enable) {
		this.toastEnable.getAndSet(enable);
	}
	public boolean isToast() {
		return toastEnable.get();
	}

	public void setLogEnable(boolean enable) {
		this.logEnable.getAndSet(enable);
	}

	public boolean isLogEnable() {
		return logEnable.get();
	}

	private String configUrl = "https://sdkupload.vendor.example/config/";
	public AtomicBoolean useHttp = new AtomicBoolean(false);

	/**
	 * A null URL is stored as is and leaves useHttp unchanged.
	 */
	public void setConfigUrl(String url) {
		if (url != null && url.startsWith("http://")) {
			useHttp.getAndSet(true);
		}
		this.configUrl = url;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	/**
	 * Where the crash-only upload goes: its body is a config request carrying the crashes, which
	 * the config server takes.
	 */
	public String getCrashUploadUrl() {
		return configUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Reads the BR_CHANNEL_ID manifest meta-data only while no channel is known. A value that is
	 * found is cached; an empty result leaves channelId empty, so the next call reads the manifest
	 * again.
	 */
	public String getChannelId(Context context) {
		if (this.channelId.length() <= 0) {
			channelId = readMetaData(context, "BR_CHANNEL_ID");
		}

		return channelId;
	}

	public boolean isReportCrash() {
		return reportCrash.get();
	}

	public boolean isIgnoreLaunch() {
		return ignoreLaunch.get();
	}

	public boolean isTcpPingEnabled() {
		return tcpPingEnabled.get();
	}

	public int getPingInterval() {
		return pingInterval.get();
	}

	public boolean isStartupReady() {
		return startupReady.get();
	}


	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getAppKey() {
		return appKey;
	}

	/**
	 * Fixed ip:port with no setter in this class.
	 */
	private String tcpingServer = "203.0.113.38:80";


	public String getTcpingServer() {
		return tcpingServer;
	}

	public boolean isJsBridgeEnabled() {
		return jsBridgeEnabled.get();
	}

	public void setJsBridgeEnabled(boolean jsBridgeEnabled) {
		this.jsBridgeEnabled.getAndSet(jsBridgeEnabled);
	}

	/**
	 * Both INTERNET and ACCESS_NETWORK_STATE must be granted. Any throwable, including the one
	 * raised when ContextProvider has no context, is logged and counts as denied.
	 */
	private static boolean hasNetworkPermission() {
		try {
			PackageManager pm = ContextProvider.getContext().getPackageManager();
			String pkg = ContextProvider.getContext().getPackageName();
			if ((pm.checkPermission(Manifest.permission.INTERNET, pkg) == PackageManager.PERMISSION_DENIED)
					|| (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, pkg) == PackageManager.PERMISSION_DENIED)) {
				logger.severe("android.permission.INTERNET denied!");
				return false;
			}

			return true;
		} catch (Throwable t) {
			logger.severe("Android Permission Exception!:" + t.toString());
			return false;
		}
	}

	public boolean isLocationService() {
		return locationService.get();
	}

	public void setLocationService(boolean locationService) {
		this.locationService.getAndSet(locationService);
	}

	/**
	 * Switches off the crash trail and, with it, WebView and interaction reporting, loadSo and FPS
	 * monitoring. It then marks crashTrailDone, which nothing in this class clears again.
	 */
	void resetCrashTrail() {
		logger.info("report CrashTrail : " + false);
		this.cralshTrail.getAndSet(false);
		setReportWebView(false);
		setReportInteract(false);
		setLoadSo(false);
		setFpsEnabled(false);
		this.crashTrailDone.getAndSet(true);
	}
	/**
	 * Type codes for updateHosts, choosing which host set and ConfigStore key a lookup goes to.
	 */
	private static final int CONFIG = 0;
	private static final int COLLECTOR = 1;
	private static final int TCPING = 2;

	/**
	 * Resolves the URL's host to all of its addresses and records them by server kind. It returns
	 * 1 without network permission, 0 on success, -1 for an empty host or no addresses, -2 for a
	 * malformed URL, -3 for an unresolvable host and -4 for a SecurityException. With flag set, a
	 * non-empty set is cleared first so it holds only the new addresses; otherwise they join the
	 * old ones.
	 */
	public int updateHosts(String url, int type, boolean flag) {

		if (!hasNetworkPermission()) {
			return 1;
		}
		
		try {
			java.net.URL u = new java.net.URL(url);
			
			String host = u.getHost();
			String path = u.getPath();
			int port = u.getPort();
			
			// getPort gives -1 when the URL names no port, so the scheme default is used instead
			// (443 for https) and every entry carries an explicit port.
			if (port == -1)
				port = u.getDefaultPort();
			
			if ((host == null) || (host.length() <= 0)) {
				logger.severe("err : get host from url error!");
				return -1;
			}
			
			// Does a DNS lookup and may block until it answers; an unknown host throws
			// UnknownHostException, which returns -3 below.
			InetAddress[] address = InetAddress.getAllByName(host);
			if (address.length <= 0) {
				return -1;
			}
			
			// mm collects ip:port for the in-memory sets; nn below adds the URL path for
			// ConfigStore.
			String[] mm = new String[address.length];
			//temp for tcping
			if(type == TCPING) {
				// A TCPING call replaces the static array with a fresh one sized to this lookup.
				tcpingAddresses = new String[address.length];
			}

			String[] nn = new String[address.length];
			for (int i = 0; i < address.length; i++) {
				InetAddress addr = address[i];
				// A dot in the text form marks IPv4. Otherwise the address is IPv6 and goes in
				// brackets so that its colons stay apart from the port, as in [ip6]:443 against
				// ip4:443.
				if (addr.getHostAddress().indexOf(".") != -1) {
					mm[i] = addr.getHostAddress() + ":" + port; 
					
					// temp for tcping
					if(type == TCPING) {
						tcpingAddresses[i] =  addr.getHostAddress() + ":" + port;
					}

					nn[i] = addr.getHostAddress() + ":" + port + path;
				} else {
					mm[i] = "[" + addr.getHostAddress() + "]:" + port;

					//temp for tcping
					if(type == TCPING) {
						tcpingAddresses[i] = "[" + addr.getHostAddress() + "]:" + port;
					}

					nn[i] = "[" + addr.getHostAddress() + "]:" + port + path;
				}
			}
			switch(type) {
				case CONFIG:
					// The form with the path goes to ConfigStore, while the set keeps only
					// ip:port.
					ConfigStore.saveStrings("configUrl", nn);
					if(flag && configHosts.size() > 0) {
						configHosts.clear();
					} 
					Collections.addAll(configHosts, mm);
					// The device ID is refreshed only on a CONFIG update; API 25 and above use the
					// overload that takes the context.
					if (Build.VERSION.SDK_INT >= 25) {
						deviceId = DeviceIdUtil.getDeviceId(ContextProvider.getContext());
					} else {
						deviceId = DeviceIdUtil.getDeviceId();
					}
					break;
				case COLLECTOR:
					ConfigStore.saveStrings("uploadUrl", nn);
					if(flag && uploadHosts.size() > 0) {
						uploadHosts.clear();
					}
					Collections.addAll(uploadHosts, mm);
					break;
				// For TCPING the original URL is saved rather than the resolved list: the
				// two-argument form is used when a non-empty set was just cleared, and the
				// three-argument form otherwise.
				case TCPING:
					if(flag && tcpingHosts.size() > 0) {
						tcpingHosts.clear();
						ConfigStore.saveStrings("tcpingUrl", new String[]{url});
					} else {
						ConfigStore.saveStrings("tcpingUrl", new String[]{url}, true);
					}
					Collections.addAll(tcpingHosts, mm);
					break;
				// An unknown type only logs; nothing is stored and the method still returns 0.
				default:
					logger.severe("Unknown type");
					break;
			}

		} catch (MalformedURLException e) {
			logger.error("BRSDK-AC", e);
			return -2;
		} catch (UnknownHostException e) {
			logger.error("BRSDK-AC", e);
			return -3;
		} catch (SecurityException e) {
			logger.error("BRSDK-AC", e);
			return -4;
		}
	
		return 0;
	}
	/**
	 * Converts an uptime in ms to microseconds since the uptime baseline;
	 * a time not after the baseline is replaced by the current uptime.
	 * @param timeInMs uptime in milliseconds
	 * @return microseconds since the baseline
	 */
	public static long toUptimeUs(long timeInMs) {
		long startTimeUs = 0;
		long ts = timeInMs;
		if (timeInMs <= AgentConfigHolder.instance.uptimeBase.get()) {
			ts = SystemClock.uptimeMillis();
		}
		// With a baseline of 1000 ms, an input of 1500 gives (1500 - 1000) * 1000 = 500000 µs. An
		// input of 900 is at or before the baseline, so the current uptime is measured instead.
		startTimeUs = (ts - AgentConfigHolder.instance.uptimeBase.get()) * 1000;
		
		return startTimeUs;
	}
	
	/**
	 * Milliseconds since the uptime baseline; FpsMonitor uses this to mark its one-second windows.
	 */
	public static long getUptimeMs() {
		long ts = SystemClock.uptimeMillis();
		if(ts <= AgentConfigHolder.instance.uptimeBase.get()) {
			ts = SystemClock.uptimeMillis();
		}
		
		return ts - AgentConfigHolder.instance.uptimeBase.get();
	}
	
	/**
	 * Current uptime since the uptime baseline, in microseconds.
	 * @return microseconds since the baseline
	 */
	public static long uptimeUs() {
			long now = toUptimeUs(SystemClock.uptimeMillis());  
			return now;
	}

	/**
	 * elapsedRealtime keeps counting through deep sleep, unlike uptimeMillis, so this gap also
	 * covers time the device slept.
	 */
	public static long getElapsedMs() {
		return SystemClock.elapsedRealtime() - AgentConfigHolder.instance.elapsedBase.get();
				
	}
	
	/**
	 * Returns "" when the manifest has no meta-data bundle, when the key is absent or not a
	 * string, or when the package is not found, so it never returns null.
	 */
	private static String readMetaData(Context context, String key) {
		String channelId = "";

		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			if (bundle != null) {
				channelId = bundle.getString(key);
			}

			if (channelId == null || channelId.length() <= 0) {
				channelId = "";
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		return channelId;
	}
	
	public boolean isAsyncStart() {
		return asyncStart.get();
	}

	public void setAsyncStart(boolean asyncStart) {
		this.asyncStart.getAndSet(asyncStart);
	}
	public boolean isInitialized() {
		return this.initialized.get();
	}
	
	public boolean isSystemLogcat() {
		return systemLogcat.get();
	}

	public void setSystemLogcat(boolean systemLogcat) {
		this.systemLogcat.getAndSet(systemLogcat);
	}
	
	@Override
	public String toString() {
		return 
				"Agent token=" + token + "\n" + "use config url=" + configUrl + "," + 
				"launch rate="	+ launchRate + "," + 
				"JsBridgeEnable=" + jsBridgeEnabled + "," +
				"channle id="	+ channelId + "\n"	+ 
				"ptrace=" + ptrace + "," + 
				"safeGuard=" + safeGuard + ","	+ 
				"mergeEnable="	+ mergeEnable + ","	+ 
				"toastEnable="	+ toastEnable + "\n" + 
				"logEnable=" + logEnable + ","	+ "isTCPPPing=" + tcpPingEnabled + ","	+ 
				"ping_inteval=" + pingInterval + "," + 
				"allLaunch=" + allLaunchFlag + "\n" + 
				"report crash=" + reportCrash + "," + 
				"report interact=" + reportInteract	+ "," + 
				"report Webview=" + reportWebView + "\n"	+ 
				",report ANR=" + reportAnr	+ "," + 
				"loadSo=" + loadSo	 + "," + 
				"fpsEnable=" + fpsEnabled + "," + 
				"report session=" + reportSession + "\n"	+ 
				",report Activity=" + reportActivity + "," + 
				"report ActionActivity=" + reportActionActivity	+ ","  +
				"systemLogcat=" + systemLogcat	+ "\n" +
				",use location service="	+ locationService	+ ","  + "asyncStart=" + asyncStart + ","  + "needLoadSo=" + needLoadSo;
	}
	// ---- settings from the config reply ----

	private String deviceKey = "";
	private String dataServerAddress = "";
	private AtomicInteger crashTrailThreshold = new AtomicInteger(20);
	private AtomicBoolean openCrashThread = new AtomicBoolean(false);
	/**
	 * Upload requests kept in memory, in KB, before the oldest are dropped.
	 */
	private AtomicInteger maxCacheSizeKb = new AtomicInteger(1024);
	private AtomicInteger interactThresholdMs = new AtomicInteger(0);
	private AtomicInteger h5LoadThresholdMs = new AtomicInteger(0);
	private AtomicReference<Float> h5FirstPaintThresholdMs = new AtomicReference<Float>(0f);
	/**
	 * Has no setter in this class, so getPingTimes returns 3.
	 */
	private AtomicInteger pingTimes = new AtomicInteger(3);
	private static volatile int responseCode;

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	/**
	 * Null becomes "", so getUploadUrl never returns null.
	 */
	public void setDataServerAddress(String address) {
		this.dataServerAddress = address == null ? "" : address;
	}

	/**
	 * The data server from the last config reply; "" before one arrived.
	 */
	public String getUploadUrl() {
		return dataServerAddress;
	}

	/**
	 * The upload address while the config reply gave none: the config server, which reads config
	 * and upload requests alike (they differ in their "cr" and "udr" parts).
	 */
	public static String getDefaultUploadAddress() {
		return AgentConfigHolder.instance.configUrl;
	}

	/**
	 * How many steps before a crash are kept: user tracks, pending actions and activity path
	 * entries.
	 */
	public void setCrashTrailThreshold(int threshold) {
		this.crashTrailThreshold.getAndSet(threshold);
	}

	public int getCrashTrailThreshold() {
		return crashTrailThreshold.get();
	}

	public void setOpenCrashThread(boolean open) {
		this.openCrashThread.getAndSet(open);
	}

	/**
	 * Whether a crash report carries the stacks of the app's other threads.
	 */
	public boolean isOpenCrashThread() {
		return openCrashThread.get();
	}

	/**
	 * Sets the limit in KB that getMaxCacheSizeKb returns.
	 */
	public void setDataSaveThreshold(int kb) {
		this.maxCacheSizeKb.getAndSet(kb);
	}

	public int getMaxCacheSizeKb() {
		return maxCacheSizeKb.get();
	}

	public void setInteractThreshold(int ms) {
		this.interactThresholdMs.getAndSet(ms);
	}

	/**
	 * Interactions and methods not longer than this are not uploaded.
	 */
	public long getInteractThresholdUs() {
		// The long factor keeps the product from overflowing int; for example, 200 ms becomes
		// 200000 µs.
		return interactThresholdMs.get() * 1000L;
	}

	public void setH5LoadThreshold(int ms) {
		this.h5LoadThresholdMs.getAndSet(ms);
	}

	public void setH5FirstPaintThreshold(float ms) {
		this.h5FirstPaintThresholdMs.getAndSet(ms);
	}

	/**
	 * Pings to each address in one round of TCP ping.
	 */
	public int getPingTimes() {
		return pingTimes.get();
	}

	/**
	 * Starts true and has no setter in this class.
	 */
	public boolean isGzipEnabled() {
		return gzipEnabled.get();
	}

	/**
	 * Result code of the last upload reply.
	 */
	public static void setResponseCode(int code) {
		responseCode = code;
	}

	/**
	 * The agent's own servers as ";"-joined ip:port, for the network hook to leave out.
	 */
	public String getJniConfig() {
		// Config hosts come first, then upload hosts, each followed by ';', for example
		// "a:443;b:80;". Both sets are HashSets, so the order within each one is not fixed; when
		// both are empty the result is "". TCP ping hosts are not included.
		StringBuilder sb = new StringBuilder();
		for (String host : configHosts) {
			sb.append(host).append(';');
		}
		for (String host : uploadHosts) {
			sb.append(host).append(';');
		}
		return sb.toString();
	}

	/**
	 * File the raw network events are backed up to.
	 */
	public String getNetBackupData() {
		Context context = ContextProvider.getContext();
		// Only builds the path and does not create the file; with no context the result is "".
		return context == null ? "" : new File(context.getFilesDir(), "net_backup").getPath();
	}

	/**
	 * The DNS server of the active network, "0.0.0.0" when it cannot be read.
	 */
	public static String getLocalDnsIp() {
		try {
			Context context = ContextProvider.getContext();
			if (context != null && Build.VERSION.SDK_INT >= 23) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Network network = cm.getActiveNetwork();
				LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
				if (properties != null && !properties.getDnsServers().isEmpty()) {
					return properties.getDnsServers().get(0).getHostAddress();
				}
			}
		} catch (Throwable t) {
			// no permission or no network: unknown
		}
		return "0.0.0.0";
	}

	public static void warmUp(int n) {
		AgentConfig config = AgentConfigHolder.instance;
	}
}
