package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.json.JSONObject;

/**
 * 页面内XHR请求（JS上报的JSON）
 */
public class XhrDataBean {
    public String url;
    public String pageUrl;
    public int statusCode;
    public double startTime;
    public double endTime;
    public double duration;
    public double dnsStart;
    public double dnsEnd;
    public double connectStart;
    public double connectEnd;
    public double ssl;
    public double firstByteEndTime;
    public int requestLength;
    public int responseLength;
    public String responseHeader;
    public long timingNavigationStart;

    /**
     * Sixteen keys. getXhrValues fills slot i from KEYS[i], so change both together.
     */
    public static final String[] KEYS = new String[] { "url", "pageUrl", "statusCode", "startTime", "endTime", "duration", "dnsStart", "dnsEnd", "connectStart", "connectEnd", "ssl", "firstByteEndTime", "requestLength", "responseLength", "responseHeader", "timingNavigationStart" };

    /**
     * statusCode, requestLength and responseLength are read as int, timingNavigationStart as long,
     * url, pageUrl and responseHeader as String, and the times as double.
     */
    public static Object[] getXhrValues(JSONObject obj) {
        Object[] array = new Object[KEYS.length];
        array[0] = ConfigHelper.getJsonString(obj, "url");
        array[1] = ConfigHelper.getJsonString(obj, "pageUrl");
        array[2] = ConfigHelper.getJsonInt(obj, "statusCode");
        array[3] = ConfigHelper.getJsonDouble(obj, "startTime");
        array[4] = ConfigHelper.getJsonDouble(obj, "endTime");
        array[5] = ConfigHelper.getJsonDouble(obj, "duration");
        array[6] = ConfigHelper.getJsonDouble(obj, "dnsStart");
        array[7] = ConfigHelper.getJsonDouble(obj, "dnsEnd");
        array[8] = ConfigHelper.getJsonDouble(obj, "connectStart");
        array[9] = ConfigHelper.getJsonDouble(obj, "connectEnd");
        array[10] = ConfigHelper.getJsonDouble(obj, "ssl");
        array[11] = ConfigHelper.getJsonDouble(obj, "firstByteEndTime");
        array[12] = ConfigHelper.getJsonInt(obj, "requestLength");
        array[13] = ConfigHelper.getJsonInt(obj, "responseLength");
        array[14] = ConfigHelper.getJsonString(obj, "responseHeader");
        array[15] = ConfigHelper.getJsonLong(obj, "timingNavigationStart");
        return array;
    }
}
