/*
 * Header section of each request, sent under key h: application token, device IP as a long, SDK
 * version and device info. Gson writes the fields under their short keys, and toString labels the
 * token ai, as on the wire.
 */
package com.welvilio.agent.android.comm.transfer;

import com.welvilio.agent.android.comm.data.DeviceInfoBean;
import com.google.gson.annotations.SerializedName;

/**
 * 请求的头信息
 */
public class SDKProtoHeaderBean {

    // Application Token
    @SerializedName("ai")
    public String mApplicationToken;

    // 设备IP地址
    @SerializedName("dip")
    public long mDeviceIp;

    // SDK版本号
    @SerializedName("sv")
    public String mSdkVersion;

    // 设备信息，数据结构体为“DeviceInfoBean”
    @SerializedName("di")
    public DeviceInfoBean mDeviceInfo;

    @Override
    public String toString() {
        return "SDKProtoHeaderBean [ai=" + mApplicationToken + ", DeviceIp="
                + mDeviceIp + ", SdkVersion=" + mSdkVersion + ", DeviceInfo="
                + mDeviceInfo + "]";
    }

}
