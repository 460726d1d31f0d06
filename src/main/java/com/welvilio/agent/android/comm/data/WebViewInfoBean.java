package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.json.JSONObject;

import java.util.List;

/**
 * 一个页面的性能、资源与错误
 */
public class WebViewInfoBean {
    public String pvid;
    public String url;
    public String webviewName;
    public WebviewPerformanceTiming webviewPerformanceTiming;
    public List<WebviewResourceBean> webviewResources;
    public List<WebViewErrorBean> webViewErrors;
    public int jsErrorNumber;
    public int pfl;// 页面大小

    /**
     * webviewPerformanceTiming, webviewResources and webViewErrors are nested, so they are read
     * with getJsonValue. Keep this order equal to getWebViewInfoValues.
     */
    public static final String[] KEYS = new String[] { "pvid", "url", "webviewName", "webviewPerformanceTiming",
            "webviewResources", "webViewErrors", "jsErrorNumber", "pfl" };

    public static Object[] getWebViewInfoValues(JSONObject obj) {
        return new Object[] { ConfigHelper.getJsonString(obj, "pvid"), ConfigHelper.getJsonString(obj, "url"),
                ConfigHelper.getJsonString(obj, "webviewName"), ConfigHelper.getJsonValue(obj, "webviewPerformanceTiming"),
                ConfigHelper.getJsonValue(obj, "webviewResources"), ConfigHelper.getJsonValue(obj, "webViewErrors"),
                ConfigHelper.getJsonInt(obj, "jsErrorNumber"), ConfigHelper.getJsonInt(obj, "pfl") };
    }

    @Override
    public String toString() {
        return "WebViewInfoBean [pvid=" + pvid + ", url=" + url + ", webviewName=" + webviewName + "]";
    }
}
