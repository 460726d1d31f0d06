package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.json.JSONObject;

/**
 * 页面JS错误（JS上报的JSON）
 */
public class WebViewErrorBean {
    public String pvid;
    public String url;
    public String msg;
    public int line;
    public int col;
    public String file;
    public int num;
    public String stack;
    public int flag;
    public String name;
    public long time;

    /**
     * Eleven keys that match the fields by name and getWebViewErrorValues by index. time is read
     * as long; line, col, num and flag as int.
     */
    public static final String[] KEYS = new String[] { "pvid", "url", "msg", "line", "col", "file", "num", "stack", "flag", "name", "time" };

    public static Object[] getWebViewErrorValues(JSONObject obj) {
        Object[] array = new Object[KEYS.length];
        array[0] = ConfigHelper.getJsonString(obj, "pvid");
        array[1] = ConfigHelper.getJsonString(obj, "url");
        array[2] = ConfigHelper.getJsonString(obj, "msg");
        array[3] = ConfigHelper.getJsonInt(obj, "line");
        array[4] = ConfigHelper.getJsonInt(obj, "col");
        array[5] = ConfigHelper.getJsonString(obj, "file");
        array[6] = ConfigHelper.getJsonInt(obj, "num");
        array[7] = ConfigHelper.getJsonString(obj, "stack");
        array[8] = ConfigHelper.getJsonInt(obj, "flag");
        array[9] = ConfigHelper.getJsonString(obj, "name");
        array[10] = ConfigHelper.getJsonLong(obj, "time");
        return array;
    }
}
