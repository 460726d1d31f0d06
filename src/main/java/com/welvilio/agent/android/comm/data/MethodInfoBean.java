package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

/**
 * 方法耗时
 */
public class MethodInfoBean {
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    @SerializedName("n")
    public String mName;
    @SerializedName("ti")
    public long mThreadId;
    @SerializedName("ru")
    public String mRequestUrl;

    /**
     * getMethodInfoValues fills its row index by index in this order; adding or reordering a key
     * means changing both.
     */
    public static final String[] KEYS = new String[] { "st", "et", "n", "ti", "ru" };

    /**
     * st, et and ti are read as long, n and ru as String, matching the field types.
     */
    public static Object[] getMethodInfoValues(JSONObject obj) {
        return new Object[] { ConfigHelper.getJsonLong(obj, "st"), ConfigHelper.getJsonLong(obj, "et"),
                ConfigHelper.getJsonString(obj, "n"), ConfigHelper.getJsonLong(obj, "ti"), ConfigHelper.getJsonString(obj, "ru") };
    }

    @Override
    public String toString() {
        return "MethodInfoBean [StartTimeUs=" + mStartTimeUs + ", EndTimeUs=" + mEndTimeUs + ", Name=" + mName
                + ", ThreadId=" + mThreadId + ", RequestUrl=" + mRequestUrl + "]";
    }
}
