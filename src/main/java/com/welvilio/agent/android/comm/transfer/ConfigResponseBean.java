/*
 * Holds the config part of a server reply, which Gson fills from the short JSON key in each
 * @SerializedName. The fields give the upload address and cycles, whether to trace, thresholds for
 * crashes, interaction lag and H5 timing, module switches and a gray ID. A key missing from the
 * JSON leaves a primitive at 0 or false and an object at null, so callers cannot tell an absent
 * value from a zero one. toString lists every field for logging.
 */
package com.welvilio.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * Units differ from field to field: it is in milliseconds, ilt in seconds, ckt in hours and ds in
 * megabytes, so convert before comparing them. The device IP arrives as a number under di, while
 * the server-returned IP under gia is a string. Keys belong to this class only, so ds here is not
 * the device state key used in ConfigRequestBean.
 */
public class ConfigResponseBean {

    // 配置请求返回代码
    @SerializedName("rc") public int mResponseCode;
    // 统计信息的ID
    @SerializedName("si") public String mStatmainId;
    // 采集时间
    @SerializedName("mt") public long mMonitorTime;
    // 数据上传服务器地址
    @SerializedName("ra") public String mDataServerAddress;
    // 上传周期
    @SerializedName("rcy") public int[] mDataBackCycleSec;
    // 是否需要采集
    @SerializedName("nt") public boolean mNeedTrace;
    // 设备IP地址
    @SerializedName("di") public long mDeviceIp;
    // 服务器ping地址
    @SerializedName("pa") public String mPingAddress;
    // 手机设备标记, 设备ID
    @SerializedName("dk") public String mDeviceKey;
    // 判定崩溃前用户操作步骤的阀值大小
    @SerializedName("ess") public int mCrashTrailThreshold;
    // 用户交互卡顿超时时间，单位是毫秒
    @SerializedName("it") public int mInteractThresholdTimeMs;
    // IOS进程卡顿超时时间，单位是秒
    @SerializedName("ilt") public int mIosLagThresholdTimeSec;
    //卡顿超时时间
    @SerializedName("lth") public int mLagThreshold;
    // 下次请求config的时间周期
    @SerializedName("nc") public int mNextConfigCycle;
    // 是否需要将采集周期内的数据合并
    @SerializedName("ndm") public boolean mOpenDataMerge;
    // 服务器返回的IP地址
    @SerializedName("gia") public String mGetIpAddress;
    // 是否开启"非主线程"崩溃采集
    @SerializedName("not") public boolean mOpenCrashThread;
    // 数据落地的阈值，单位: Mb
    @SerializedName("ds") public int mDataSaveThresholdMb;
    // 崩溃文件保存超时时间，单位是小时
    @SerializedName("ckt") public int mCrashSaveTimeoutHour;
    // 模块开关
    @SerializedName("fc") public List<String> mModulesControl;
    // 闪退率
    @SerializedName("rol") public int mRateOfLaunch;
    // 闪退率有效时间
    @SerializedName("rolt") public int mRateOfLaunchValidTime;
    // h5加载时间
    @SerializedName("hlt") public int mH5LoadTime;
    // h5首次绘制时间
    @SerializedName("hfp") public float mH5FirstPaintTime;
    // 系统log开关
    @SerializedName("iosl") public boolean mSystemLogcat;
    // 灰度id
    @SerializedName("gi") public String mGrayID;

    @Override
    public String toString() {
        // Arrays.toString is needed for mDataBackCycleSec because a bare int[] would print only
        // its type and hash code. The list and nested values print through their own toString, and
        // a null field prints as null.
        return "ConfigResponseBean [mResponseCode=" + mResponseCode
                + ", mStatmainId=" + mStatmainId + ", mMonitorTime="
                + mMonitorTime + ", mDataServerAddress=" + mDataServerAddress
                + ", mDataBackCycleSec=" + Arrays.toString(mDataBackCycleSec)
                + ", mNeedTrace=" + mNeedTrace + ", mDeviceIp=" + mDeviceIp
                + ", mPingAddress=" + mPingAddress + ", mDeviceKey="
                + mDeviceKey + ", mCrashTrailThreshold="
                + mCrashTrailThreshold + ", mInteractThresholdTimeMs="
                + mInteractThresholdTimeMs + ", mIosLagThresholdTimeSec="
                + mIosLagThresholdTimeSec + ", mNextConfigCycle="
                + mNextConfigCycle + ", mOpenDataMerge=" + mOpenDataMerge
                + ", mGetIpAddress=" + mGetIpAddress + ", mOpenCrashThread="
                + mOpenCrashThread + ", mDataSaveThresholdMb="
                + mDataSaveThresholdMb + ", mCrashSaveTimeoutHour="
                + mCrashSaveTimeoutHour + ", mModulesControl="
                + mModulesControl + ", mRateOfLaunch=" + mRateOfLaunch
                + ", mRateOfLaunchValidTime=" + mRateOfLaunchValidTime
                + ", mLagThreshold=" + mLagThreshold + ", mh5LoadTime="
                + mH5LoadTime + ", mH5FirstPaintTime=" + mH5FirstPaintTime
                + ", mSystemLogcat=" + mSystemLogcat + ", mGrayID="
                + mGrayID + "]";
    }

}
