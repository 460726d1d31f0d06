package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户自定义上报的崩溃
 */
public class DefinedCrashLogBean implements Serializable {
    /**
     * Shared fields use the same JSON keys as CrashLogBean (st, cb, en, ed, cg, ds, lc, lav, as,
     * ut).
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("st")
    public long mCrashTime;// 微秒
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("en")
    public String mErrorName;
    @SerializedName("ed")
    public String mErrorDump;
    @SerializedName("cg")
    public String mCrashId;
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("lc")
    public String mLogcatInfo;
    @SerializedName("lav")
    public String mLastAppVersion;
    @SerializedName("as")
    public String mCrashTrail;
    @SerializedName("ut")
    public UserTrack[] mUserTrack;

    @Override
    public String toString() {
        return "DefinedCrashLogBean [CrashTime=" + mCrashTime + ", ErrorName=" + mErrorName + ", CausedBy=" + mCausedBy
                + ", CrashId=" + mCrashId + ", CrashTrail=" + mCrashTrail + "]";
    }
}
