/*
 * Top-level reply envelope read by Gson: a device ID under di plus the config reply under cr and
 * the upload reply under ur. A section absent from the reply stays null, so check it before use.
 */
package com.welvilio.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

public class SDKResponseBean {

    // 设备ID
    @SerializedName("di")
    public String mDeviceId;

    // 配置回复信息，数据结构体为“ConfigResponseBean”
    @SerializedName("cr")
    public ConfigResponseBean mConfigResponse;

    // 数据传输回复信息，数据结构体为“UploadDataResponseBean”
    @SerializedName("ur")
    public UploadDataResponseBean mUploadDataResponse;

    @Override
    public String toString() {
        return "SDKResponseBean [DeviceId=" + mDeviceId
                + ", ConfigResponse=" + mConfigResponse
                + ", UploadDataResponse=" + mUploadDataResponse + "]";
    }

}
