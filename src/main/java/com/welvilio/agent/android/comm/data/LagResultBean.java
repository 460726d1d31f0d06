package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 卡顿：最差一秒的帧数
 */
public class LagResultBean {
    /**
     * Frames counted in the worst one-second window, which starts at mStartTime.
     */
    @SerializedName("fc")
    public int mFrameCount;
    @SerializedName("st")
    public long mStartTime;
}
