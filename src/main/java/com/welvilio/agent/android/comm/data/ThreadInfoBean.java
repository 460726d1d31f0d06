package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

/**
 * 线程信息
 */
public class ThreadInfoBean {
    @SerializedName("i")
    public int mId;
    @SerializedName("n")
    public String mName;
    @SerializedName("t")
    public int mType;
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;

    /**
     * Must match getThreadInfoValues by index: i and t are read as int, n as String, st and et as
     * long.
     */
    public static final String[] KEYS = new String[] { "i", "n", "t", "st", "et" };

    public static Object[] getThreadInfoValues(JSONObject obj) {
        return new Object[] { ConfigHelper.getJsonInt(obj, "i"), ConfigHelper.getJsonString(obj, "n"),
                ConfigHelper.getJsonInt(obj, "t"), ConfigHelper.getJsonLong(obj, "st"), ConfigHelper.getJsonLong(obj, "et") };
    }

    @Override
    public String toString() {
        // Leaves out the start and end times.
        return "ThreadInfoBean [Id=" + mId + ", Name=" + mName + ", Type=" + mType + "]";
    }
}
