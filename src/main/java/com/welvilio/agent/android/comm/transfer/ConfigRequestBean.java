/*
 * Carries the config-request part of a client request: device and network state, a retry flag,
 * crash logs, last exit time, custom crash logs and a gray ID. Gson maps each public field to the
 * short JSON key in its @SerializedName, and toString renders the same fields for logging.
 */
package com.welvilio.agent.android.comm.transfer;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DeviceStateInfoBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * config配置请求的第二层
 */
public class ConfigRequestBean {

    // 设备状态信息
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    // 网络状态信息
    @SerializedName("nsi")
    public NetStateInfoBean mNetStateInfo;

    // 是否为重试请求
    @SerializedName("r")
    public boolean mIsRetry;
    // Crash日志
    @SerializedName("ci")
    public List<CrashLogBean> mCrashLog;

    // 最后一次退出时间
    @SerializedName("emt")
    public long mLastExitTime;

    // 自定义错误log
    @SerializedName("dc")
    public List<DefinedCrashLogBean> mCustomCrash;

    /**
     * Gray ID under key gi. It starts as an empty string rather than null, so Gson writes it
     * unless a caller sets it to null.
     */
    @SerializedName("gi")
    public String mGrayID = "";

    @Override
    public String toString() {
        return "ConfigRequestBean [DeviceStateInfo=" + mDeviceStateInfo
                + ", NetStateiInfo=" + mNetStateInfo + ", IsRetry=" + mIsRetry
                + ", CrashLog=" + mCrashLog + ", LastExitTime=" + mLastExitTime
                + ", CustomCrash=" + mCustomCrash + ", GrayId=" + mGrayID + "]";
    }

}
