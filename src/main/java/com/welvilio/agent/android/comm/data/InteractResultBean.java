package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 用户交互结果：方法耗时、线程、内存与CPU采样
 */
public class InteractResultBean {
    /**
     * Keys are the short wire names kept by Gson; renaming a field is harmless, but changing a
     * SerializedName value changes the uploaded JSON.
     */
    @SerializedName("mi")
    public List<MethodInfoBean> mMethodInfo;
    @SerializedName("ti")
    public List<ThreadInfoBean> mThreadInfo;
    @SerializedName("mc")
    public List<MemoryCpuInfoBean> mMemoryCpuInfo;
    @SerializedName("amo")
    public int mAccessMode;
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("as")
    public String mCrashTrail;
    @SerializedName("ut")
    public UserTrack[] mUserTrack;
    @SerializedName("ns")
    public String mNetworkStandard;
    @SerializedName("lr")
    public List<LagResultBean> mLagResult;
}
