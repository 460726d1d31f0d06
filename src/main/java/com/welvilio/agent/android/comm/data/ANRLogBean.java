package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * ANR信息
 */
public class ANRLogBean implements Serializable {
    /**
     * The fixed id lets saved instances load again after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Java field names can change freely; changing the short key string changes the JSON format.
     */
    @SerializedName("am")
    public String mAnrMessage;
    @SerializedName("at")
    public String mAnrThread;
    @SerializedName("aty")
    public String mAnrType;
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("ap")
    public String mAnrPart;
    @SerializedName("atr")
    public String mAnrTrace;

    @Override
    public String toString() {
        // The part and trace are left out.
        return "ANRLogBean [AnrMessage=" + mAnrMessage + ", AnrThread=" + mAnrThread + ", AnrType=" + mAnrType + "]";
    }
}
