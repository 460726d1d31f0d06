package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 自定义页面跳转结果：当前页面与上一个页面
 */
public class ActionActivityResultBean {
    @SerializedName("aa")
    public ActionActivityBean mActionActivity;
    @SerializedName("laa")
    public ActionActivityBean mLastActionActivity;
    @SerializedName("nsi")
    public NetStateInfoBean mNetStateInfo;
    /**
     * Read from JSON without "iq", this stays false.
     */
    @SerializedName("iq")
    public boolean mIsQuit;
}
