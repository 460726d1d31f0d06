package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * 页面性能时间点(ms)
 */
public class WebviewPerformanceTimingBean {
    /**
     * Every time point is long, so both absolute ms times and offsets fit. The keys match
     * WebviewPerformanceTiming and PDBean.
     */
    @SerializedName("ns") public long mNavigationStartMs;
    @SerializedName("ues") public long mUnloadEventStartMs;
    @SerializedName("uee") public long mUnloadEventEndMs;
    @SerializedName("rds") public long mRedirectStartMs;
    @SerializedName("rde") public long mRedirectEndMs;
    @SerializedName("fs") public long mFetchStartMs;
    @SerializedName("dls") public long mDomainLookupStartMs;
    @SerializedName("dle") public long mDomainLookupEndMs;
    @SerializedName("cs") public long mConnectStartMs;
    @SerializedName("ce") public long mConnectEndMs;
    @SerializedName("scs") public long mSecureConnectionStartMs;
    @SerializedName("reqs") public long mRequestStartMs;
    @SerializedName("rsps") public long mResponseStartMs;
    @SerializedName("rspe") public long mResponseEndMs;
    @SerializedName("dl") public long mDomLoadingMs;
    @SerializedName("di") public long mDomInteractiveMs;
    @SerializedName("dcles") public long mDomContentLoadedEventStartMs;
    @SerializedName("dclee") public long mDomContentLoadedEventEndMs;
    @SerializedName("dc") public long mDomCompleteMs;
    @SerializedName("les") public long mLoadEventStartMs;
    @SerializedName("lee") public long mLoadEventEndMs;
}
