/*
 * Top-level request envelope that Gson writes with the header under h, the config request under cr
 * and the upload request under udr. A request can leave either payload section null, and Gson
 * leaves null fields out of the JSON by default.
 */
package com.welvilio.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * 请求信息
 */
public class SDKRequestBean {

    // 头文件信息，数据结构体为“SDKProtoHeaderBean”
    @SerializedName("h")
    public SDKProtoHeaderBean mSdkProtoHeader;

    // 配置请求信息，数据结构体为“ConfigRequestBean”
    @SerializedName("cr")
    public ConfigRequestBean mConfigRequest;

    // 数据传输信息，数据结构体为“UploadDataRequestBean”
    @SerializedName("udr")
    public UploadDataRequestBean mUploadDataRequest;

    @Override
    public String toString() {
        return "SDKRequestBean [SdkProtoHeader=" + mSdkProtoHeader
                + ", ConfigRequest=" + mConfigRequest
                + ", UploadDataRequest=" + mUploadDataRequest + "]";
    }

}
