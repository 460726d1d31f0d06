package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

/**
 * 一条业务信息内容
 */
public class DefinedContentBean {
    @SerializedName("nsi")
    public NetStateInfoBean mNetStateInfo;
    @SerializedName("bnc")
    public String mBusniessContent;

    /**
     * The order of these keys must match the order of the values below.
     */
    public static final String[] KEYS = new String[] { "nsi", "bnc" };

    public static Object[] getDefinedContentValues(JSONObject obj) {
        // nsi is read as a raw JSON value, and bnc as text.
        return new Object[] { ConfigHelper.getJsonValue(obj, "nsi"), ConfigHelper.getJsonString(obj, "bnc") };
    }
}
