/*
 * Holds WebView page performance metrics, with Gson mapping fields to short JSON keys.
 * getWebViewResultValues flattens a parsed JSON object into an array ordered like KEYS. It calls
 * getWebviewElementArray to turn the nested "we" list into a table made of the WebviewElementsBean
 * header followed by one value row per element. toString prints every field.
 */
package com.welvilio.agent.android.comm.data;

import com.welvilio.cache.ConfigHelper;
import com.google.gson.annotations.SerializedName;
import com.welvilio.json.JSONArray;
import com.welvilio.json.JSONException;
import com.welvilio.json.JSONObject;

import java.util.List;

/**
 * WebView 性能指标数据对象
 */
public class WebviewResultBean {

	@SerializedName(value = "st")
	public long mStartTimeUs;// 记录开始时间
	@SerializedName(value = "et")
	public long mEndTimeUs;// 记录结束时间
	@SerializedName(value = "ru")
	public String mRequestUrl;// 请求资源
	@SerializedName(value = "wn")
	public String mWebviewName;// webview名称
	@SerializedName(value = "fp")
	public int mFirstPaintTimeUs;// 首屏时间
	@SerializedName(value = "ut")
	public int mUnloadTimeUs;// 上个文档卸载时的时刻
	@SerializedName(value = "rt")
	public int mRedirectTimeUs;// 页面重定向的时间
	@SerializedName(value = "ct")
	public int mCacheTimeUs;// 查询应用缓存的时间
	@SerializedName(value = "dt")
	public int mDnsTimeUs;// dns解析时间
	@SerializedName(value = "cti")
	public int mConnectTimeUs;// 客户端到服务器端的时间
	@SerializedName(value = "rti")
	public int mRequestTimeUs;// http请求时间
	@SerializedName(value = "rtim")
	public int mResponseTimeUs;// http响应时间
	@SerializedName(value = "dti")
	public int mDomLoadingTimeUs;// 解析dom tree的时间
	@SerializedName(value = "brt")
	public int mPageRenderingTimeUs;// 页面渲染时间
	@SerializedName(value = "rds")
	public int mResponseDataSize;// 响应包大小
	@SerializedName(value = "cc")
	public int mJsErrorCount;// js错误数
	@SerializedName(value = "sti")
	public long mSsltimeUs;// SSL连接时间
	@SerializedName(value = "we")
	public List<WebviewElementsBean> mWebViewElements;// 页面资源信息结构体
	@SerializedName(value = "wpt")
	public WebviewPerformanceTimingBean mWebviewPerformanceTiming;// 页面性能时间信息

	/**
	 * Column order for getWebViewResultValues: index i of the returned array holds the value for
	 * KEYS[i], so both must change together.
	 */
	public static final String[] KEYS = new String[] { "st", "et", "ru", "wn", "fp", "ut", "rt", "ct", "dt", "cti", "rti", "rtim", "dti", "brt",
			"rds", "cc", "sti", "we", "wpt" };

	public static Object[] getWebViewResultValues(JSONObject obj) {
		Object[] array = null;
		try {
			// Sized from KEYS, giving 19 slots, indexed 0 to 18, that the assignments below fill
			// in the same order as KEYS.
			array = new Object[KEYS.length];
			array[0] = ConfigHelper.getJsonLong(obj,"st");
			array[1] = ConfigHelper.getJsonLong(obj,"et");
			array[2] = ConfigHelper.getJsonString(obj,"ru");
			array[3] = ConfigHelper.getJsonString(obj,"wn");
			array[4] = ConfigHelper.getJsonInt(obj,"fp");
			array[5] = ConfigHelper.getJsonInt(obj,"ut");
			array[6] = ConfigHelper.getJsonInt(obj,"rt");
			array[7] = ConfigHelper.getJsonInt(obj,"ct");
			array[8] = ConfigHelper.getJsonInt(obj,"dt");
			array[9] = ConfigHelper.getJsonInt(obj,"cti");
			array[10] = ConfigHelper.getJsonInt(obj,"rti");
			array[11] = ConfigHelper.getJsonInt(obj,"rtim");
			array[12] = ConfigHelper.getJsonInt(obj,"dti");
			array[13] = ConfigHelper.getJsonInt(obj,"brt");
			array[14] = ConfigHelper.getJsonInt(obj,"rds");
			array[15] = ConfigHelper.getJsonInt(obj,"cc");
			array[16] = ConfigHelper.getJsonLong(obj,"sti");
			// Slot 17 holds a nested JSONArray table rather than a plain value, or null if reading
			// "we" threw a JSONException.
			array[17] = getWebviewElementArray(obj);
			// Slot 18 takes whatever ConfigHelper.getJsonValue returns for "wpt" and is not
			// flattened into rows like slot 17.
			array[18] = ConfigHelper.getJsonValue(obj, "wpt");
		} catch (Exception e) {
			// Any exception discards the partly filled array, so callers get either a fully
			// assigned array or null.
			return null;
		}
		return array;
	}

	/**
	 * Builds a table for the "we" list: entry 0 is the element KEYS array, then one five-value row
	 * per element. For example, a list of 3 elements gives 4 entries.
	 */
	private static JSONArray getWebviewElementArray(JSONObject obj) {
		try {
			JSONArray je = obj.getJSONArray("we");
			JSONArray array = new JSONArray();
			// The header goes in before the loop, so it is entry 0 even when the list is empty.
			array.put(WebviewElementsBean.KEYS);
			for(int i=0; i<je.length(); i++) {
				array.put(WebviewElementsBean.getWebViewElementValue(je.getJSONObject(i)));
			}
			return array;
		} catch (JSONException e) {
			// A JSONException at any step drops the whole table, not just the bad row.
			return null;
		}
	}

	@Override
	public String toString() {
		// The element list and timing bean appear through their own toString, and null fields
		// print as null.
		return "WebviewResultBean [StartTimeUs="+
				mStartTimeUs +", EndTimeUs="+ mEndTimeUs +", RequestUrl=" +mRequestUrl +", WebviewName="+ mWebviewName +
				", FirstPaintTimeUs="+ mFirstPaintTimeUs +", UnloadTimeUs="+ mUnloadTimeUs+", RedirectTimeUs="+ mRedirectTimeUs
				+ ", CacheTimeUs="+ mCacheTimeUs+ ", DnsTimeUs="+ mDnsTimeUs +	", ConnectTimeUs="+ mConnectTimeUs +
				", RequestTimeUs="+ mRequestTimeUs +", ResponseTimeUs="+ mResponseTimeUs +	", DomLoadingTimeUs="+ mDomLoadingTimeUs +
				", PageRenderingTimeUs="+mPageRenderingTimeUs+", ResponseDataSize="+ mResponseDataSize +	", JsErrorCount="+ mJsErrorCount +
				", mSsltimeUs="+mSsltimeUs+", WebViewElements="+mWebViewElements	+", WebviewPerformanceTiming="+mWebviewPerformanceTiming + "]";
	}

}
