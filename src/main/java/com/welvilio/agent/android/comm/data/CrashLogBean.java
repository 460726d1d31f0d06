package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 崩溃日志（Java崩溃、ANR、native崩溃），保存时整体序列化
 */
public class CrashLogBean implements Serializable {
    /**
     * The whole object is saved with Java serialization, so every field type must also be
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("st")
    public long mCrashTime;// 崩溃时间，微秒
    @SerializedName("cg")
    public String mCrashId;// 崩溃唯一标识
    @SerializedName("av")
    public String mAppVersion;
    @SerializedName("sv")
    public String mSdkVersion;
    @SerializedName("lav")
    public String mLastAppVersion;
    @SerializedName("amo")
    public int mAccessMode;
    /**
     * Here "ds" holds a DeviceStateInfoBean. In DeviceInfoBean the same key is a display size
     * string.
     */
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("as")
    public String mCrashTrail;// 活动轨迹
    @SerializedName("ut")
    public UserTrack[] mUserTrack;
    @SerializedName("ns")
    public String mNetworkStandard;
    @SerializedName("lc")
    public String mLogcatInfo;
    @SerializedName("oti")
    public List<OtherThreadBean> mOtherThreadsInfo;
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("en")
    public String mErrorName;
    @SerializedName("ed")
    public String mErrorDump;
    @SerializedName("ti")
    public long mThreadId;
    @SerializedName("tn")
    public String mThreadName;
    @SerializedName("al")
    public ANRLogBean mAnrLog;

    @Override
    public String toString() {
        // The dump, logcat and other-thread fields are left out.
        return "CrashLogBean [CrashTime=" + mCrashTime + ", CrashId=" + mCrashId + ", AppVersion=" + mAppVersion
                + ", CausedBy=" + mCausedBy + ", ErrorName=" + mErrorName + ", CrashTrail=" + mCrashTrail
                + ", UserTrack=" + Arrays.toString(mUserTrack) + ", AnrLog=" + mAnrLog + "]";
    }
}
