package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 自定义页面
 */
public class ActionActivityBean {
    @SerializedName("i")
    public String mActivityId;
    @SerializedName("n")
    public String mActivityName;
    /**
     * st and et are the same keys ActivityResultBean uses for its start and end times.
     */
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
}
