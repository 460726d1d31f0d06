/*
 * Upload reply read under key ur: a response code and a tracing flag, which UploadResponseHandler
 * takes in handleResponse.
 */
package com.welvilio.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * 数据传输回复的第二层
 */
public class UploadDataResponseBean {

    // 数据传输回复代码
    @SerializedName("rc")
    public int mResponseCode;

    // 是否需要采集数据
    @SerializedName("nt")
    public boolean mNeedTrace;

    @Override
    public String toString() {
        return "UploadDataResponseBean [ResponseCode=" + mResponseCode
                + ", NeedTrace=" + mNeedTrace + "]";
    }

}
