package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 网络状态信息
 */
public class NetStateInfoBean {
    @SerializedName("nt")
    public int mNetType;
    /**
     * Uses the same "ns" key as mNetworkStandard in NetResultBean and InteractResultBean.
     */
    @SerializedName("ns")
    public String mNetworkStandard;
    @SerializedName("am")
    public int mAccessMode;
    @SerializedName("s")
    public int mSignal;
}
