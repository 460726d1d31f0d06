package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 应用流量：本进程(uid)自开机以来收发的字节数
 */
public class TrafficUsageBean {
    /**
     * Counted since boot, so a reboot resets both values. Compare samples only within one boot.
     */
    @SerializedName("rx")
    public long mReceivedBytes;
    @SerializedName("tx")
    public long mSentBytes;
}
