package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 自定义日志
 */
public class DefinedLogBean {
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("di")
    public String mDefineInfo;
    /**
     * "mi" is the same key that DeviceStateInfoBean uses for its member id.
     */
    @SerializedName("mi")
    public String mMemberId;
}
