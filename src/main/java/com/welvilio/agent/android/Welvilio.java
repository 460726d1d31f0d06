package com.welvilio.agent.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.logging.LogManager;
import com.welvilio.task.Scheduler;

/**
 * The host app's entry: Welvilio.withApplicationToken(token)...start(context). Options given on
 * any start call are applied; only the first start creates the agent, later starts reuse it.
 */
public final class Welvilio {
    private final String token;
    /**
     * Boxed so that null means "not given". Only options that were given change AgentConfig.
     */
    private Boolean crashReporting;
    private Boolean jsBridge;

    private Welvilio(String token) {
        this.token = token;
    }

    public static Welvilio withApplicationToken(String token) {
        // Each call returns a fresh builder. Options are not shared between builders.
        return new Welvilio(token);
    }

    public Welvilio withCrashReportingEnabled(boolean enabled) {
        this.crashReporting = enabled;
        return this;
    }

    public Welvilio withJsBridgeEnable(boolean enabled) {
        this.jsBridge = enabled;
        return this;
    }

    public void start(Context context) {
        // A null context or blank token only logs an error. No option is applied and no agent is
        // made.
        if (context == null || token == null || token.trim().length() == 0) {
            LogManager.getDelegate().severe("Welvilio start: no context or application token");
            return;
        }
        AgentConfig config = AgentConfig.getInstance();
        // These run before the lock check, so every start call changes the shared config, even one
        // where an agent is already running.
        if (crashReporting != null) {
            config.setReportCrash(crashReporting);
        }
        if (jsBridge != null) {
            config.setJsBridgeEnabled(jsBridge);
        }
        // The lock on the class means concurrent starts create only one AgentImpl.
        synchronized (Welvilio.class) {
            if (Agent.getImpl() != null) {
                return;
            }
            ContextProvider.setContext(context);
            // The trimmed token is used as both the token and the app key.
            config.setToken(token.trim());
            config.setAppKey(token.trim());
            // The collector address is a setting of the app's manifest; an http config URL set
            // through AgentConfig before the start wins.
            String url = readConfigUrl(context);
            if (url != null && !config.useHttp.get()) {
                config.setConfigUrl(url);
            }
            AgentImpl impl = new AgentImpl(context);
            // The agent is published before the scheduler starts, so getImpl is already non-null
            // while the scheduler starts.
            Agent.setImpl(impl);
            Scheduler.getInstance().start(impl);
        }
    }

    private static String readConfigUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // No meta-data, or no such key, gives null, and the config URL stays unchanged.
            return info.metaData == null ? null : info.metaData.getString("BR_CONFIG_URL");
        } catch (Exception e) {
            // Any failure reading the manifest also gives null, so start still goes on.
            return null;
        }
    }
}
