package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 设备信息，随请求头上报
 */
public class DeviceInfoBean {
    @SerializedName("ov")
    public String mOsVersion;
    @SerializedName("av")
    public String mAppVersion;
    @SerializedName("ch")
    public String mChannelId;
    @SerializedName("bn")
    public String mBrandName;
    @SerializedName("di")
    public String mDeviceId;
    @SerializedName("m")
    public String mModel;
    @SerializedName("cm")
    public String mCpuModel;
    @SerializedName("ci")
    public String mCpuInstructionSet;
    @SerializedName("pi")
    public String mCpuHardware;
    /**
     * Primitive fields read as false or 0 when missing from JSON.
     */
    @SerializedName("ir")
    public boolean mIsRoot;
    /**
     * Here "ds" is a display size string. In the crash beans it is a device state object.
     */
    @SerializedName("ds")
    public String mDisplaySize;
    @SerializedName("l")
    public String mLanguage;
    @SerializedName("tm")
    public float mTotalMemory;
    @SerializedName("an")
    public String mAppName;
    /**
     * A list of device ids that sits alongside the single mDeviceId.
     */
    @SerializedName("dia")
    public String[] mDeviceIdArray;
    @SerializedName("cov")
    public String mCustomizedOsVersion;

    @Override
    public String toString() {
        return "DeviceInfoBean [OsVersion=" + mOsVersion + ", AppVersion=" + mAppVersion + ", BrandName=" + mBrandName
                + ", DeviceId=" + mDeviceId + ", Model=" + mModel + ", DisplaySize=" + mDisplaySize + "]";
    }
}
