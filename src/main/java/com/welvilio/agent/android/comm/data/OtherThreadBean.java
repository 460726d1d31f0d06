package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 崩溃时其他线程的堆栈
 */
public class OtherThreadBean implements Serializable {
    /**
     * Stays at 1L so stored instances still deserialize after compatible changes such as added
     * fields.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("ti")
    public long mThreadId;
    @SerializedName("tn")
    public String mThreadName;
    @SerializedName("td")
    public String mThreadDump;
}
