package com.welvilio.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Process;

import com.welvilio.activity.ActivityTracer;
import com.welvilio.agent.android.comm.data.TrafficUsageBean;
import com.welvilio.agent.android.comm.upload.UploadExecutor;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.webview.WebviewCollector;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.cache.DataReporter;
import com.welvilio.config.AgentContext;
import com.welvilio.crash.CrashModule;
import com.welvilio.devicestate.DeviceMonitor;
import com.welvilio.fps.FpsLagModule;
import com.welvilio.interact.InteractCollector;
import com.welvilio.lifecycle.ActionRecorder;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.welvilio.netcollect.NetCollector;
import com.welvilio.task.Scheduler;

/**
 * The agent core: creates the modules, starts them in order, fetches the config through its
 * config context and hands the work of the timers to the Scheduler. Every module reaches the
 * others through it.
 */
public final class AgentImpl {
    private static String appVersion;
    private static String lastAppVersion;

    private final Context context;
    private final Logger logger = LogManager.getDelegate();
    private volatile AgentState state = AgentState.CREATED;
    private volatile boolean crashOnly;

    private CrashModule crashModule;
    private DeviceMonitor deviceMonitor;
    private ActivityTracer activityTracer;
    private InteractCollector interactCollector;
    private FpsLagModule lagMonitor;
    private NetCollector netCollector;
    private WebviewCollector webviewCollector;
    private DataReporter dataReporter;
    private AgentContext configContext;
    private UploadExecutor uploader;

    public AgentImpl(Context context) {
        // The application context outlives activities. When there is none, the given context is
        // kept.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Set before init so static helpers such as getAppVersion can reach a context.
        ContextProvider.setContext(this.context);
    }

    /**
     * Runs on the scheduler thread: the host lookup blocks, and the monitors must not slow the
     * app's start. Modules that only read stored state start here; the config-dependent ones are
     * switched by the config reply.
     */
    public void init() {
        AgentConfig config = AgentConfig.getInstance();
        // Stored settings must be loaded first, because the crash guard and the module switches
        // below read them.
        config.loadFromPrefs();
        // Must run once per start and before anything reads getLastAppVersion: it reads the stored
        // version and then overwrites it with the current one.
        rememberAppVersion();
        // The agent's own crash marker from the last run: only crash collection runs until the app
        // version changes.
        if (ConfigHelper.getBooleanPref(context, "CrashSafeGuard", "safeGuard")) {
            String crashedVersion = ConfigHelper.getStringPref(context, "AppVersion", "version");
            if (config.isSafeGuard() && getAppVersion().equals(crashedVersion)) {
                config.resetCrashTrail();
                crashOnly = true;
            } else {
                // A different app version, or a disabled guard, clears the marker so the agent
                // runs fully.
                ConfigHelper.putBooleanPref(context, "CrashSafeGuard", "safeGuard", false);
            }
        }
        // A resolve failure is only logged; the modules still start.
        int hostResult = config.updateHosts(config.getConfigUrl(), 0, true);
        if (hostResult != 0) {
            logger.warn("config host not resolved: " + hostResult);
        }

        crashModule = new CrashModule(this);
        deviceMonitor = new DeviceMonitor(this);
        activityTracer = new ActivityTracer(this);
        interactCollector = new InteractCollector(this);
        lagMonitor = new FpsLagModule(this);
        netCollector = new NetCollector(this);
        webviewCollector = new WebviewCollector(this);
        webviewCollector.listener = Scheduler.getInstance();
        dataReporter = new DataReporter(this);
        configContext = new AgentContext(this);
        // Built last because it needs the config context created just before.
        uploader = new UploadExecutor(this, configContext);

        // Also in crash-only mode: crash uploads wait for it, and request headers carry its device facts.
        deviceMonitor.startDeviceState();
        if (config.isReportCrash()) {
            if (config.isNeedLoadSo()) {
                // Without the native crash library only Java crashes and ANRs are caught.
                crashModule.initNativeCrashLibrary();
            }
            // Crashes before the config reply are saved and sent with the next config request.
            if (config.isReportAnr()) {
                crashModule.startMonitoring();
            } else {
                crashModule.startExceptionMonitor();
            }
        }
        if (!crashOnly) {
            activityTracer.startCollecting();
            dataReporter.startAction();
            if (context instanceof Application) {
                ActionRecorder.start((Application) context);
            }
        }
        // State and the ready flag are set only at the end, so onConfigApplied and
        // onActivityStopped ignore calls made while modules are still being created.
        state = AgentState.STARTED;
        config.setReady(true);
        logger.info("BRAgent started, " + config.toString());
    }

    /**
     * Called after a config reply has been applied: network capture follows the "Net" switch.
     */
    public void onConfigApplied() {
        // Network capture never starts in crash-only mode or after release.
        if (state != AgentState.STARTED || crashOnly) {
            return;
        }
        if (AgentConfig.getInstance().isLoadSo()) {
            netCollector.startCollecting();
        } else if (netCollector.isHookEnabled()) {
            netCollector.stopCollecting();
        }
    }

    /**
     * Stops every module; the agent stays quiet until the process starts again. Used when the
     * native hook fails and after a crash has been handled.
     */
    public synchronized void release() {
        // Synchronized together with this check, so repeated or concurrent calls release only
        // once.
        if (state == AgentState.RELEASED) {
            return;
        }
        state = AgentState.RELEASED;
        AgentConfig.getInstance().setReady(false);
        // The next start's config request sends this exit time.
        ConfigHelper.putLongPref(context, "configuration", "exitTime", System.currentTimeMillis());
        // One module throwing skips the modules after it. The error is only logged, and the
        // recorder and scheduler are still stopped.
        try {
            if (crashModule != null) {
                crashModule.stopMonitoring();
            }
            if (netCollector != null) {
                netCollector.stopCollecting();
            }
            if (webviewCollector != null) {
                webviewCollector.stop();
            }
            if (interactCollector != null) {
                interactCollector.stop();
            }
            if (lagMonitor != null) {
                lagMonitor.stop();
            }
            if (deviceMonitor != null) {
                deviceMonitor.stopDeviceState();
            }
        } catch (Throwable t) {
            logger.error("BRAgent release", t);
        }
        ActionRecorder.stop();
        Scheduler.getInstance().stop();
        logger.info("BRAgent released");
    }

    /**
     * The activity that was traced has ended: its result and the data gathered meanwhile are
     * queued as one upload unit.
     */
    public void onActivityStopped() {
        // Ignored before the agent has started and after release.
        if (uploader != null && state == AgentState.STARTED) {
            uploader.addNewUploadData(false, true);
        }
    }

    public Context getContext() {
        return context;
    }

    public AgentState getState() {
        return state;
    }

    public AgentConfig getSettings() {
        return AgentConfig.getInstance();
    }

    public Scheduler getScheduler() {
        return Scheduler.getInstance();
    }

    /**
     * The scheduler's handler; message 3 is the upload timer and 8 the retry after a poor
     * network.
     */
    public Handler getHandler() {
        return Scheduler.getInstance().getHandler();
    }

    public AgentContext getConfigContext() {
        return configContext;
    }

    public UploadExecutor getUploader() {
        return uploader;
    }

    public CrashModule getCrashModule() {
        return crashModule;
    }

    public DeviceMonitor getDeviceMonitor() {
        return deviceMonitor;
    }

    public ActivityTracer getActivityTracer() {
        return activityTracer;
    }

    public InteractCollector getInteractCollector() {
        return interactCollector;
    }

    public FpsLagModule getLagMonitor() {
        return lagMonitor;
    }

    public NetCollector getNetCollector() {
        return netCollector;
    }

    public WebviewCollector getWebviewCollector() {
        return webviewCollector;
    }

    public DataReporter getDataReporter() {
        return dataReporter;
    }

    /**
     * Bytes this app (uid) received and sent since boot.
     */
    public TrafficUsageBean getTrafficUsage() {
        TrafficUsageBean usage = new TrafficUsageBean();
        int uid = Process.myUid();
        // TrafficStats returns a negative value when the counts are unsupported; such values are
        // reported as 0.
        usage.mReceivedBytes = Math.max(TrafficStats.getUidRxBytes(uid), 0L);
        usage.mSentBytes = Math.max(TrafficStats.getUidTxBytes(uid), 0L);
        return usage;
    }

    /**
     * The version set through the settings, else "versionName(versionCode)" of the host app.
     */
    public static String getAppVersion() {
        // A configured version always wins and is not cached. The package version is cached after
        // the first successful read. A failed read returns "" and is retried on the next call.
        if (AgentConfig.getInstance().getAppVersion() != null) {
            return AgentConfig.getInstance().getAppVersion();
        }
        if (appVersion == null) {
            Context ctx = ContextProvider.getContext();
            try {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                // Example: versionName 2.3.1 with versionCode 45 gives "2.3.1(45)".
                appVersion = info.versionName + "(" + info.versionCode + ")";
            } catch (Exception e) {
                return "";
            }
        }
        return appVersion;
    }

    /**
     * The app version of the previous start; the current one on the first start.
     */
    public static String getLastAppVersion() {
        return lastAppVersion != null ? lastAppVersion : getAppVersion();
    }

    private void rememberAppVersion() {
        String current = getAppVersion();
        String stored = context.getSharedPreferences("AppVersion", Context.MODE_PRIVATE).getString("lastVersion", null);
        // On the first start nothing is stored, so the last version equals the current one.
        lastAppVersion = stored != null ? stored : current;
        ConfigHelper.putStringPref(context, "AppVersion", "lastVersion", current);
    }

    /**
     * Pages of the agent itself and unnamed ones are not traced.
     */
    public static boolean isTracked(String name) {
        // Null and empty names are rejected as well.
        return name != null && name.length() > 0 && !name.startsWith("com.welvilio.");
    }
}
