package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 活动（Activity）加载结果
 */
public class ActivityResultBean {
    /**
     * st, et and an are reused as keys in other beans with other meanings, so a key is only unique
     * within its bean.
     */
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    @SerializedName("an")
    public String mActivityName;
    @SerializedName("lt")
    public long mLaunchTimeUs;

    @Override
    public String toString() {
        // Lists all four fields.
        return "ActivityResultBean [StartTimeUs=" + mStartTimeUs + ", EndTimeUs=" + mEndTimeUs + ", ActivityName="
                + mActivityName + ", LaunchTimeUs=" + mLaunchTimeUs + "]";
    }
}
