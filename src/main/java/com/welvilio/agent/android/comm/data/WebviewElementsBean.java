/*
 * Describes one resource loaded by a WebView, with Gson mapping fields to short keys. KEYS and
 * getWebViewElementValue give a compact table form. KEYS is the header row, and each value array
 * is one row in the same column order.
 */
package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONObject;

public class WebviewElementsBean {

	@SerializedName(value = "st")
	public long mStartTimeUs;// 记录开始时间
	@SerializedName(value = "et")
	public long mEndTimeUs;// 记录结束时间
	@SerializedName(value = "ru")
	public String mRequestUrl;// 请求资源
	@SerializedName(value = "mt")
	public String mMimeType;// 资源类型
	@SerializedName(value = "es")
	public long mElementSize;// 资源大小

	/**
	 * Column order shared with getWebViewElementValue, so changing one without the other misaligns
	 * every row.
	 */
	public static final String[] KEYS = new String[] { "st", "et", "ru", "mt", "es" };

	public static Object[] getWebViewElementValue(JSONObject obj) {
		// Fixed at five slots rather than KEYS.length, so a new key needs both this size and a new
		// assignment.
		Object[] array = new Object[5];
		array[0] = ConfigHelper.getJsonLong(obj,"st");
		array[1] = ConfigHelper.getJsonLong(obj,"et");
		array[2] = ConfigHelper.getJsonString(obj,"ru");
		array[3] = ConfigHelper.getJsonString(obj,"mt");
		array[4] = ConfigHelper.getJsonLong(obj,"es");
		return array;
	}

	@Override
	public String toString() {
		return "WebviewElements [StartTimeUs=" +mStartTimeUs + ", EndTimeUs=" +mEndTimeUs +
				", RequestUrl=" + mRequestUrl + ", MimeType=" + mMimeType + ", ElementSize=" + mElementSize + "]";
	}
}
