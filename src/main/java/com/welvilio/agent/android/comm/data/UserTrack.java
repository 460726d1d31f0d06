package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

import java.io.Serializable;

/**
 * 用户轨迹：页面与停留时间
 */
public class UserTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("an")
    public String activityName;
    @SerializedName("fn")
    public String fragmentName;
    @SerializedName("m")
    public String method;
    @SerializedName("st")
    public String stavingTime;
    /** key of the fragment record this track belongs to; not uploaded */
    public transient int hashCode;

    /**
     * The key is required when the object is built. Being transient, it comes back as 0 after Java
     * deserialization, and the uploaded fields start null.
     */
    public UserTrack(int hashCode) {
        this.hashCode = hashCode;
    }

    /**
     * Must match getUserTrackValues by index. All four are read as String, st included.
     */
    public static final String[] KEYS = new String[] { "an", "fn", "m", "st" };

    public static Object[] getUserTrackValues(JSONObject obj) {
        return new Object[] { ConfigHelper.getJsonString(obj, "an"), ConfigHelper.getJsonString(obj, "fn"),
                ConfigHelper.getJsonString(obj, "m"), ConfigHelper.getJsonString(obj, "st") };
    }

    @Override
    public String toString() {
        return "UserTrack [activityName=" + activityName + ", fragmentName=" + fragmentName + ", method=" + method
                + ", stavingTime=" + stavingTime + "]";
    }
}
