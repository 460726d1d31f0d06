package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

/**
 * 内存与CPU采样
 */
public class MemoryCpuInfoBean {
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("ac")
    public float mAppCpu;
    @SerializedName("am")
    public float mAppMemory;

    /**
     * Must keep the same order as getMemoryCpuInfoValues: value i belongs to key i, so change both
     * together.
     */
    public static final String[] KEYS = new String[] { "st", "ac", "am" };

    public static Object[] getMemoryCpuInfoValues(JSONObject obj) {
        return new Object[] { ConfigHelper.getJsonLong(obj, "st"), ConfigHelper.getJsonFloat(obj, "ac"),
                ConfigHelper.getJsonFloat(obj, "am") };
    }
}
