package com.welvilio.config;

import android.content.Context;

import com.welvilio.agent.android.comm.transfer.ConfigRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKResponseBean;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.cache.DataReporter;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.crash.CrashModule;
import com.welvilio.crash.CrashStore;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

/**
 * The config side of the agent: asks the config server for its settings, sending the device
 * state and the crashes stored since the last successful request, and applies the reply.
 */
public final class AgentContext {
    private final AgentImpl registry;
    private final ConfigResponse configResponse;
    private final Transport transport;
    private final Logger logger = LogManager.getDelegate();

    public AgentContext(AgentImpl registry) {
        this.registry = registry;
        this.transport = new Transport(this);
        this.configResponse = new ConfigResponse(this);
    }

    public AgentImpl getRegistry() {
        return registry;
    }

    public ConfigResponse getConfigResponse() {
        return configResponse;
    }

    public Transport getTransport() {
        return transport;
    }

    /** A config reply has been applied. */
    public boolean isUploadEnabled() {
        return configResponse.isConfigReady();
    }

    /** The config server wants data collected. */
    public boolean isTraceEnabled() {
        return configResponse.isNeedTrace();
    }

    /**
     * One config round trip. Returns true when the reply was applied; stored crashes are
     * cleared only once a reply has arrived, so a failed request sends them again.
     */
    public boolean requestConfig(boolean retry) {
        Context ctx = registry.getContext();
        SDKRequestBean request = transport.createRequestBean();
        ConfigRequestBean cr = new ConfigRequestBean();
        cr.mDeviceStateInfo = registry.getDeviceMonitor().getDeviceState();
        cr.mNetStateInfo = registry.getDeviceMonitor().getNetStateInfo();
        cr.mIsRetry = retry;
        cr.mCrashLog = CrashModule.collectStoredCrashes();
        // A negative stored exit time is sent as 0.
        cr.mLastExitTime = Math.max(ConfigHelper.getLongPref(ctx, "configuration", "exitTime"), 0L);
        cr.mCustomCrash = registry.getDataReporter().getSavedCrashes();
        String grayId = ConfigHelper.getStringPref(ctx, "GrayID", "mGrayID");
        // Both a missing id and the literal text "null" are sent as an empty string.
        cr.mGrayID = grayId == null || "null".equals(grayId) ? "" : grayId;
        request.mConfigRequest = cr;

        SDKResponseBean response = transport.post(AgentConfig.getInstance().getConfigUrl(), transport.encode(request));
        if (response == null || response.mConfigResponse == null) {
            logger.warn("BRAgent config request failed");
            return false;
        }
        // Stored crashes are cleared only when some were collected into this request. Saved custom
        // crashes are cleared on every reply, even an empty one.
        if (cr.mCrashLog != null) {
            CrashStore.getInstance().clearAllCrashes();
        }
        DataReporter.clearSavedCrashes();
        configResponse.parseResponse(response.mConfigResponse, false);
        // Code 14: the server needs the device's public IP, fetched from the address it gave.
        if (configResponse.getResponseCode() == 14 && configResponse.getIpAddress() != null && !retry) {
            // -1 means the lookup failed. The request is then not repeated, and the reply already
            // parsed is applied.
            long ip = ConfigHelper.getIpWithRetry(configResponse.getIpAddress());
            if (ip != -1) {
                transport.setDeviceIp(ip);
                // The retry flag keeps a second code 14 from recursing, so at most two requests
                // run per call.
                return requestConfig(true);
            }
        }
        // This runs whether or not the reply made the config ready.
        registry.onConfigApplied();
        return configResponse.isConfigReady();
    }
}
