package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 业务信息，按客户唯一标识分组
 */
public class DefinedInfoBean {
    @SerializedName("cuf")
    public String mCustomerUniqueFlag;
    /**
     * One flag with its list of content items.
     */
    @SerializedName("tc")
    public List<DefinedContentBean> mDefinedContentBeans;
}
