package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 设备状态信息
 */
public class DeviceStateInfoBean implements Serializable {
    /**
     * The fixed id lets saved instances load again after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unset coordinates read 0.0, the same as a real position at 0, 0.
     */
    @SerializedName("gla")
    public double mLatitude;
    @SerializedName("glo")
    public double mLongitude;
    @SerializedName("ot")
    public int mOrientation;
    @SerializedName("igo")
    public boolean mGpsIsOpen;
    @SerializedName("ib")
    public boolean mBluetoothOpen;
    /**
     * "mi" matches the member id key in DefinedLogBean.
     */
    @SerializedName("mi")
    public String mMemberId;
    @SerializedName("io")
    public boolean mOrientationLockOpen;
    @SerializedName("sas")
    public float mUsableStorage;
    @SerializedName("sa")
    public float mSystemUsableMemory;
    @SerializedName("sab")
    public int mBattery;
    @SerializedName("ame")
    public float mAppUsedMemory;
    @SerializedName("ac")
    public float mAppUsedCpu;
    @SerializedName("sc")
    public float mSystemUsedCpu;
    @SerializedName("kv")
    public String mKeyValue;

    @Override
    public String toString() {
        // Location and storage are left out.
        return "DeviceStateInfoBean [Battery=" + mBattery + ", AppUsedMemory=" + mAppUsedMemory + ", AppUsedCpu="
                + mAppUsedCpu + ", MemberId=" + mMemberId + ", KeyValue=" + mKeyValue + "]";
    }
}
