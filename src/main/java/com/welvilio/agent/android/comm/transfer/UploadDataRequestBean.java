/*
 * Upload section of a request, sent under key udr. It holds a list of collected UploadDataBean
 * units, a flag for whether any of them holds user action data, and traffic usage. toString prints
 * all three for logging.
 */
package com.welvilio.agent.android.comm.transfer;

import com.welvilio.agent.android.comm.data.TrafficUsageBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 数据传输请求的第二层
 */
public class UploadDataRequestBean {

    // 采集到的数据，数据结构体为“UploadDataBean”
    @SerializedName("d")
    public List<UploadDataBean> mUploadDatas;

    // 采集数据中是否存在用户数据(Action)
    @SerializedName("iat")
    public boolean mHasActionResult;

    @SerializedName("tu")
    public TrafficUsageBean mTrafficUsage;

    @Override
    public String toString() {
        return "UploadDataRequestBean [UploadDatas=" + mUploadDatas
                + ", HasActionResult=" + mHasActionResult
                + ", TrafficUsage=" + mTrafficUsage + "]";
    }

}
