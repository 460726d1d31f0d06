/*
 * Applies a server configuration response to the agent: it saves launch and timing preferences,
 * switches monitoring modules on or off from the response's module list, starts or stops the
 * matching collectors, and copies addresses and thresholds into the registry's settings.
 * parseResponse is the entry point, and reparse replays the last response stored by a first-time
 * parse through the same path, skipping the preference writes. Processing is staged: configReady
 * becomes true once the modules are applied, and later checks on the response code, trace flag,
 * device key, ping address and ping start can each return early, some resetting it to false. The
 * getters expose values captured by the last parse that got far enough to store them.
 */
package com.welvilio.config;

import android.content.Context;

import com.welvilio.agent.android.comm.transfer.ConfigResponseBean;
import com.welvilio.agent.android.util.MessageUtil;
import com.welvilio.anr.AnrMonitor;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.ConfigStore;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.welvilio.task.Scheduler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class ConfigResponse {

    /**
     * Taken from the AgentContext once in the constructor and used for the context, settings,
     * monitors and collectors during every parse.
     */
    private AgentImpl sdkRegistry;
    private int responseCode = 0;
    private String statMainId = "";
    private long monitorTime = 0;
    private String resultAddress = "";
    /**
     * Stays null until a parse passes the ping checks, so getDataBackCycleSec can return null
     * before that.
     */
    private int[] dataBackCycleSec;

    private boolean needTrace = true;
    private String ipAddress;

    /**
     * Starts empty, so the first address list seen by isPingAddressChanged always counts as
     * changed, since splitting a non-empty string yields at least one element.
     */
    private String[] lastPingAddresses = new String[0];

    private Logger logger;
    /**
     * Set only on a first-time parse (reparse false), and before any early return, so reparse can
     * replay even a response that later failed a check.
     */
    private ConfigResponseBean lastResponse;

    /**
     * False until module switching finishes, and reset to false when the device key or ping
     * address is missing or the ping restart fails.
     */
    private boolean configReady = false;
    private long deviceIp = 0;
    private AgentContext agentContext;

    public ConfigResponse(AgentContext context) {
        this.logger = LogManager.getDelegate();
        this.needTrace = true;
        this.configReady = false;
        this.agentContext = context;
        this.sdkRegistry = context.getRegistry();
    }

    /**
     * Applies the response in a fixed order: preferences, module flags, collector start and stop,
     * then the early-exit checks, and only after those the addresses and thresholds. Any Throwable
     * is caught and logged, leaving configReady at whatever value it had when the failure
     * happened.
     */
    public void parseResponse(ConfigResponseBean response, boolean reparse) {
        Context ctx = null;
        try {
            if (response == null) {
                this.configReady = false;
                this.logger.severe("parseResponse Error, ConfigResponseBean is null!!!");
                return;
            }

            ctx = this.sdkRegistry.getContext();

            // With ANR reporting on but the hook not installed, shows a message and returns before
            // any field or flag changes.
            if (AgentConfig.getInstance().isReportAnr() && !AnrMonitor.isHooked()) {
                AgentConfig.logger.info("BRAgent parse config response but hook exception!");
                MessageUtil.show("SDK启动失败\nso初始化异常");
                return;
            }

            this.needTrace = response.mNeedTrace;
            this.responseCode = response.mResponseCode;

            // Skipped on reparse, so the timestamps and intervals from the original response are
            // not rewritten.
            if (!reparse) {
                AgentConfig.logger.info("BRAgent connect server success");
                this.logger.info("BRAgent connect server success");

                this.lastResponse = response;

                ConfigHelper.putIntPref(ctx, "configuration", "rateOfLaunch",
                        response.mRateOfLaunch);
                ConfigHelper.putLongPref(ctx, "configuration", "startTime",
                        System.currentTimeMillis());
                ConfigHelper.putIntPref(ctx, "configuration", "rateOfLaunchValidTime",
                        response.mRateOfLaunchValidTime);

                this.logger.info("NextConInterval:" + response.mNextConfigCycle);

                ConfigHelper.logResponseCode(this.needTrace, this.responseCode);
                ConfigHelper.putIntPref(ctx, "ConfigInterval",
                        "nextConfigInterval", response.mNextConfigCycle);
                ConfigHelper.putLongPref(ctx, "ConfigResponseTime",
                        "configResponseTime", System.currentTimeMillis());
                int crashSaveTimeoutHour = response.mCrashSaveTimeoutHour;
                if (crashSaveTimeoutHour > 0) {
                    // Hours are stored as seconds, e.g. 24 becomes 24 * 60 * 60 = 86400. A value
                    // of zero or less leaves the stored keep time unchanged.
                    ConfigHelper.putIntPref(ctx, "CrashKeepTime",
                            "crashKeepTime", crashSaveTimeoutHour * 60 * 60);
                }
            }

            // 保存是否是灰度期
            ConfigHelper.putStringPref(this.sdkRegistry.getContext(), "GrayID", "mGrayID", response.mGrayID);

            // 是否开启数据合并
            this.sdkRegistry.getSettings().setMergeEnabled(response.mOpenDataMerge);

            // 是否开启拉取系统日志
            this.sdkRegistry.getSettings().setSystemLogcat(response.mSystemLogcat);

            // A null or empty list changes no module flags, so the earlier AgentConfig values stay
            // in force. Otherwise each module name must match exactly, because List.contains uses
            // equals: a listed name sets its flag true and an absent one sets it false, both in
            // AgentConfig and in ConfigStore.
            List<String> modules = response.mModulesControl;
            if (modules != null && modules.size() > 0) {
                if (modules.contains("Net")) {
                    AgentConfig.getInstance().setLoadSo(true);
                    ConfigStore.putFlag("configResponseNet", true);
                } else {
                    AgentConfig.getInstance().setLoadSo(false);
                    ConfigStore.putFlag("configResponseNet", false);
                }

                if (modules.contains("Crash")) {
                    AgentConfig.getInstance().setReportCrash(true);
                    ConfigStore.putFlag("configResponseCrash", true);
                } else {
                    AgentConfig.getInstance().setReportCrash(false);
                    ConfigStore.putFlag("configResponseCrash", false);
                }

                if (modules.contains("Webview")) {
                    AgentConfig.getInstance().setReportWebView(true);
                    ConfigStore.putFlag("configResponseWebView", true);
                } else {
                    AgentConfig.getInstance().setReportWebView(false);
                    ConfigStore.putFlag("configResponseWebView", false);
                }

                if (modules.contains("Interact")) {
                    AgentConfig.getInstance().setReportInteract(true);
                    ConfigStore.putFlag("configResponseInteract", true);
                } else {
                    AgentConfig.getInstance().setReportInteract(false);
                    ConfigStore.putFlag("configResponseInteract", false);
                }

                if (modules.contains("ANR")) {
                    AgentConfig.getInstance().setReportAnr(true);
                    ConfigStore.putFlag("configResponseANR", true);
                } else {
                    AgentConfig.getInstance().setReportAnr(false);
                    ConfigStore.putFlag("configResponseANR", false);
                }

                if (modules.contains("Lag")) {
                    AgentConfig.getInstance().setFpsEnabled(true);
                    ConfigStore.putFlag("configResponseLag", true);
                } else {
                    AgentConfig.getInstance().setFpsEnabled(false);
                    ConfigStore.putFlag("configResponseLag", false);
                }

                if (modules.contains("Activity")) {
                    AgentConfig.getInstance().setReportActivity(true);
                    ConfigStore.putFlag("configResponseActivity", true);
                } else {
                    AgentConfig.getInstance().setReportActivity(false);
                    ConfigStore.putFlag("configResponseActivity", false);

                }

                if (modules.contains("ActionActivity")) {
                    AgentConfig.getInstance().setReportActionActivity(true);
                    ConfigStore.putFlag("configResponseActionActivity", true);
                } else {
                    AgentConfig.getInstance().setReportActionActivity(false);
                    ConfigStore.putFlag("configResponseActionActivity", false);
                }

                if (modules.contains("Session")) {
                    AgentConfig.getInstance().setReportSession(true);
                    ConfigStore.putFlag("configResponseSession", true);
                } else {
                    AgentConfig.getInstance().setReportSession(false);
                    ConfigStore.putFlag("configResponseSession", false);
                }
            }

            // 是否开启lag监控
            boolean isEnableLag = AgentConfig.getInstance().isFpsEnabled() && !AgentConfig.getInstance().isCrashTrailDone();
            // Lag monitoring runs only when FPS monitoring is enabled and the crash trail is not
            // marked done.
            if (isEnableLag) {
                this.sdkRegistry.getLagMonitor().start();
            } else {
                this.sdkRegistry.getLagMonitor().stop();
            }

            // 是否开启ANR监控
            boolean isEnableANR = AgentConfig.getInstance().isReportAnr();
            // Only when ANR reporting is on is the ANR monitor started or stopped, following the
            // crash flag; with ANR reporting off, neither call is made.
            if (isEnableANR) {
                boolean hasCrash = AgentConfig.getInstance().isReportCrash();
                if (hasCrash) {
                    this.sdkRegistry.getCrashModule().startAnrMonitor();
                } else {
                    this.sdkRegistry.getCrashModule().stopAnrMonitor();
                }
            }

            // 是否开启崩溃监控
            boolean isEnableCrash = AgentConfig.getInstance().isReportCrash();
            if (isEnableCrash) {
                this.sdkRegistry.getCrashModule().startExceptionMonitor();
            } else {
                this.sdkRegistry.getCrashModule().stopMonitoring();
            }

            // 是否开启java层崩溃
            boolean isEnableJavaCrash = AgentConfig.getInstance().isReportCrash();
            if (isEnableJavaCrash) {
                this.sdkRegistry.getCrashModule().startExceptionMonitor();
            } else {
                this.sdkRegistry.getCrashModule().stopExceptionMonitor();
            }

            // 是否开启访问控件action监控
            boolean isEnableInteract = AgentConfig.getInstance().isReportInteract() && !AgentConfig.getInstance().isCrashTrailDone();
            if (isEnableInteract) {
                this.sdkRegistry.getInteractCollector().start();
            } else {
                this.sdkRegistry.getInteractCollector().stop();
            }

            // 是否开启h5页面监控
            boolean isEnableWebViewPage = AgentConfig.getInstance().isReportWebView() && !AgentConfig.getInstance().isCrashTrailDone();
            if (isEnableWebViewPage) {
                this.sdkRegistry.getWebviewCollector().start();
            } else {
                this.sdkRegistry.getWebviewCollector().stop();
            }

            // Set before the response-code and trace checks, so configReady stays true even when
            // those checks return early.
            this.configReady = true;

            // For response code 14, tracing is turned off and the IP address is kept, then the
            // method returns before the device key, addresses and Scheduler.onConfigReady are
            // handled.
            if (this.responseCode == 14) {
                this.needTrace = false;
                this.ipAddress = response.mGetIpAddress;
                this.logger.info("---responseCode send---");
                return;
            }
            // Code 0x48 only logs a warning; processing goes on.
            if (this.responseCode == 0x48) {
                this.logger.warn("gray upload, close the sdk");
            }
            if (!this.needTrace) {
                AgentConfig.logger.info("No need to trace from Config");
                this.logger.info("No need to trace from Config");
                return;
            }

            String deviceKey = response.mDeviceKey;
            if (deviceKey == null || deviceKey.length() <= 0) {
                this.logger.severe("Server err : deviceKey null");
                this.configReady = false;
                return;
            }
            this.sdkRegistry.getSettings().setDeviceKey(deviceKey);

            String pingAddr = response.mPingAddress;

            if (pingAddr == null || pingAddr.length() <= 0) {
                this.logger.severe("Server err : pingAddress null");
                this.configReady = false;
                return;
            }

            boolean needReCreatedWriteThread = false;

            // 检查ping地址是否有更换
            if (this.sdkRegistry.getSettings().isTcpPingEnabled()) {
                String[] tmplist;
                // A value without ";" is handled as a one-address list. Otherwise it is split, and
                // split drops trailing empty parts, so "a;b;" gives two addresses.
                if (!pingAddr.contains(";")) {
                    this.logger.warn("Reveived old pingAddr : " + pingAddr);
                    tmplist = new String[]{pingAddr};
                } else {
                    tmplist = pingAddr.split(";");
                }

                // When the list changed, hosts are updated with true passed for the first address
                // only, e.g. "a;b" calls updateHosts(a, 0x2, true) and then updateHosts(b, 0x2,
                // false). The network monitor is stopped so pinging can be restarted below.
                if (isPingAddressChanged(tmplist)) {
                    boolean isAdd = true;
                    for (String addr : tmplist) {
                        AgentConfig.getInstance().updateHosts(addr, 0x2, isAdd);
                        isAdd = false;
                    }
                    needReCreatedWriteThread = true;
                    this.sdkRegistry.getDeviceMonitor().stopNetworkMonitor();
                }
            }

            if (needReCreatedWriteThread) {
                boolean status = true;
                // If there are no tcping addresses, status stays true and parsing continues
                // without restarting the ping.
                if (AgentConfig.getTcpingAddresses() != null) {
                    status = this.sdkRegistry.getDeviceMonitor().startPing(AgentConfig.getTcpingAddresses());
                }

                // A failed ping start clears configReady and returns before any data field is
                // stored.
                if (!status) {
                    this.configReady = false;
                    return;
                }
            }
            this.deviceIp = response.mDeviceIp; // set device ip value
            this.monitorTime = response.mMonitorTime;
            this.dataBackCycleSec = response.mDataBackCycleSec;
            this.resultAddress = response.mDataServerAddress;
            this.statMainId = response.mStatmainId;

            this.sdkRegistry.getSettings().setDataServerAddress(this.resultAddress);
            // 设置崩溃轨迹阈值，9527 视为 0
            int trsThreshold = response.mCrashTrailThreshold;
            // Every value except 9527 passes through unchanged, and 9527 becomes 0.
            if (trsThreshold == 0 || trsThreshold != 9527) {
            } else {
                trsThreshold = 0;
            }
            this.sdkRegistry.getSettings().setCrashTrailThreshold(trsThreshold);

            // 设置是否支持上报多线程崩溃
            this.sdkRegistry.getSettings().setOpenCrashThread(response.mOpenCrashThread);

            // 设置本地数据保存阈值
            int dataTrsThreshold = response.mDataSaveThresholdMb;
            if (dataTrsThreshold != 0) {
                // Multiplies by 1024 with a shift, e.g. 5 becomes 5120. Zero leaves the current
                // setting.
                this.sdkRegistry.getSettings().setDataSaveThreshold(dataTrsThreshold << 10);
            }

            // 设置页面交互监控耗时阈值
            int interacTimeThreshold = response.mInteractThresholdTimeMs;
            if (interacTimeThreshold != 0) {
                // Zero leaves the current setting; otherwise the value is multiplied by 1000, e.g.
                // 3 becomes 3000.
                this.sdkRegistry.getSettings().setInteractThreshold(interacTimeThreshold * 1000);
            }

            // 设置lag保存阈值(时间)
            int lagThreshold = response.mLagThreshold;
            // Passed through unscaled, unlike the H5 thresholds below, which are multiplied by
            // 1000.
            this.sdkRegistry.getSettings().setMaxLagFrames(lagThreshold);

            // 设置h5页面load 保存阈值(时间)
            int h5LoadTime = response.mH5LoadTime;
            this.sdkRegistry.getSettings().setH5LoadThreshold(h5LoadTime * 1000);

            // 设置h5页面白屏 保存阈值(时间)
            float h5FPtime = response.mH5FirstPaintTime;
            // Float arithmetic, e.g. 1.5 becomes 1500.0.
            this.sdkRegistry.getSettings().setH5FirstPaintThreshold(h5FPtime * 1000);

            // The settings get the address as received, before the trailing slash is added below,
            // so they may hold a form without it.
            this.sdkRegistry.getSettings().updateHosts(this.resultAddress, 0x1, true);

            try {
                URL u = new URL(this.resultAddress);
                String path = u.getPath();
                if (path.endsWith("/")) {
                } else {
                    this.resultAddress = this.resultAddress + "/";
                }
            } catch (MalformedURLException e) {
                this.logger.error("BRSDK-CR", e);
            }
            AgentConfig.logger.info("CR OK");
            // Reached only when every check passed, so the scheduler is told the configuration is
            // ready just once per full parse.
            Scheduler.getInstance().onConfigReady();
        } catch (Throwable th) {
            logger.error("parse configResponse exception:", th);
        }
    }

    /**
     * Does nothing until a first-time parse has stored a response. It reruns everything except the
     * preference writes, including module switching and ping-change detection.
     */
    public void reparse() {
        ConfigResponseBean responseBean = this.lastResponse;
        if (null == responseBean) {
            return;
        }

        parseResponse(responseBean, true);
    }

    /**
     * Records newAddrs as the last list whenever it reports a change. Order is ignored, and only
     * the old addresses are checked against the new ones, so with equal lengths ["a","a"] against
     * ["a","b"] counts as unchanged.
     */
    private boolean isPingAddressChanged(String[] newAddrs) {
        // 大小不一致时，地址一定有更换
        if (this.lastPingAddresses.length != newAddrs.length) {
            this.lastPingAddresses = newAddrs;
            return true;
        }

        List<String> newAddrList = Arrays.asList(newAddrs);

        boolean notChanged = true;
        for (String addr : this.lastPingAddresses) {
            if (!newAddrList.contains(addr)) {
                notChanged = false;
            }
        }

        if (!notChanged) {
            this.lastPingAddresses = newAddrs;
            return true;
        }

        return false;
    }

    /**
     * Checks the address by parsing it as a URL and returns the default upload address if parsing
     * fails.
     */
    public String getResultAddress() {
        try {
            new URL(this.resultAddress);
        } catch (MalformedURLException e) {
            this.logger.error("Exception", e);
            return AgentConfig.getDefaultUploadAddress();

        }
        return this.resultAddress;
    }

    public long getDeviceIp() {
        return deviceIp;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getStatMainId() {
        return this.statMainId;
    }

    public long getMonitorTime() {
        return this.monitorTime;
    }

    /**
     * Returns the array held by this object, so changes a caller makes to it show up here.
     */
    public int[] getDataBackCycleSec() {
        return this.dataBackCycleSec;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public boolean isNeedTrace() {
        return needTrace;
    }

    public boolean isConfigReady() {
        return configReady;
    }

    @Override
    public String toString() {
        // The array is concatenated directly, so Java prints its type and identity hash rather
        // than its elements, under the label recoveryCycle.
        return "ConfigResponse { " + "responseCode='" + responseCode + '\'' + ", statMainId='" + statMainId
                + '\'' + ", monitorTime='" + monitorTime + '\'' + ", resultAddress='" + resultAddress + '\''
                + ", recoveryCycle='" + dataBackCycleSec + '\'' + ", needTrace='" + needTrace + '\'' + " }";
    }
}
