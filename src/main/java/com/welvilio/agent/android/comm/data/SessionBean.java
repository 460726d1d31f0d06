package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 自定义事件
 */
public class SessionBean {
    @SerializedName("i")
    public String mEventId;
    @SerializedName("n")
    public String mEventName;
    @SerializedName("st")
    public long mEventStartTimeUs;
    @SerializedName("p")
    public String mKeyValue;// 事件参数，JSON文本
    /**
     * Network state when the event happened, sent nested under nsi.
     */
    @SerializedName("nsi")
    public NetStateInfoBean mDeviceNetStateInfo;

    @Override
    public String toString() {
        return "SessionBean [EventId=" + mEventId + ", EventName=" + mEventName + ", StartTimeUs=" + mEventStartTimeUs
                + ", KeyValue=" + mKeyValue + "]";
    }
}
