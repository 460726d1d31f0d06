/*
 * One unit of collected monitoring data inside an upload request, keyed by a statistics ID and a
 * collection time, with a separate config collection time under cmt. It groups activity results,
 * network results, a crash log, custom events and jumps, interaction results, WebView results,
 * crashes, info and errors, XHR data, custom crash logs, custom logs and defined info. Gson writes
 * each field under its short key and skips null fields by default, so only the categories a caller
 * fills appear in the JSON. toString prints every field for logging.
 */
package com.welvilio.agent.android.comm.transfer;

import com.welvilio.agent.android.comm.data.ActionActivityResultBean;
import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedInfoBean;
import com.welvilio.agent.android.comm.data.DefinedLogBean;
import com.welvilio.agent.android.comm.data.InteractResultBean;
import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.SessionBean;
import com.welvilio.agent.android.comm.data.WebViewErrorBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 数据上传的采集数据单元
 */
public class UploadDataBean {

    // 统计信息的ID
    @SerializedName("si")
    public String mStatmainId;

    // 采集时间
    @SerializedName("mt")
    public long mMonitorTime;

    // 活动跳转结果
    @SerializedName("ar")
    public ActivityResultBean mActivityResult;

    // 网络请求结果
    @SerializedName("nr")
    public List<NetResultBean> mNetResult;

    // 崩溃日志
    @SerializedName("ci")
    public CrashLogBean mCrashLog;

    // 自定义事件
    @SerializedName("s")
    public List<SessionBean> mCustomEventResult;

    // 自定义跳转结果
    @SerializedName("aar")
    public List<ActionActivityResultBean> mCustomActivityResult;

    // 配置采集时间
    @SerializedName("cmt")
    public long mConfigMonitorTime;

    // 用户交互结果
    @SerializedName("i")
    public InteractResultBean mInstractResult;

    // webview结果
    @SerializedName("wr")
    public List<WebviewResultBean> mWebviewResult;

    // WebView崩溃
    @SerializedName("wc")
    public List<WebviewCrashBean> mWebviewCrashs;

    // WebView信息
    @SerializedName("wi")
    public List<WebViewInfoBean> mWebViewInfos;

    // WebView错误
    @SerializedName("we")
    public List<WebViewErrorBean> mWebViewErrors;

    /**
     * List of XhrDataBean entries, sent under key wa.
     */
    @SerializedName("wa")
    public List<XhrDataBean> mXhrs;

    /**
     * Custom crash logs as a list under dci, while mCrashLog above holds a single CrashLogBean
     * under ci.
     */
    @SerializedName("dci")
    public List<DefinedCrashLogBean> mCustomCrashLogs;

    /**
     * Custom log entries, sent under key dl.
     */
    @SerializedName("dl")
    public List<DefinedLogBean> mCustomLogs;

    /**
     * List of DefinedInfoBean entries, sent under key ti.
     */
    @SerializedName("ti")
    public List<DefinedInfoBean> mDefinedInfoBeans;

    @Override
    public String toString() {
        // Nested beans and lists print through their own toString, and any unset field prints as
        // null.
        return "UploadDataBean [StatmainId=" + mStatmainId
                + ", MonitorTime=" + mMonitorTime
                + ", ActivityResult=" + mActivityResult
                + ", NetResult=" + mNetResult
                + ", CrashLog=" + mCrashLog
                + ", CustomEventResult=" + mCustomEventResult
                + ", CustomActivityResult=" + mCustomActivityResult
                + ", ConfigMonitorTime=" + mConfigMonitorTime
                + ", InstractResult=" + mInstractResult
                + ", WebviewResult=" + mWebviewResult
                + ", WebviewCrashs=" + mWebviewCrashs
                + "，WebViewInfoBean=" + mWebViewInfos
                + "，WebViewErrorBean" + mWebViewErrors
                + ", XhrBean=" + mXhrs
                + ", CustomCrashLogs=" + mCustomCrashLogs
                + ", CustomLogs=" + mCustomLogs
                + ", DefinedInfoBean" + mDefinedInfoBeans + "]";
    }

}
