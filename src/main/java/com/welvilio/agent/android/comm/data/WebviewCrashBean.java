/*
 * Holds one WebView crash record. Gson maps each public field to the short JSON key in its
 * @SerializedName, and toString gives a readable dump of all seven fields.
 */
package com.welvilio.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

public class WebviewCrashBean {
	@SerializedName(value = "st")
	public long mStartTimeUs;// 开始时间
	@SerializedName(value = "en")
	public String mErrorType;// 错误类型
	@SerializedName(value = "cb")
	public String mCausedBy;// 错误原因
	@SerializedName(value = "wn")
	public String mWebviewName;// webview名称
	@SerializedName(value = "ed")
	public String mErrorDump;// 错误详情
	@SerializedName(value = "ua")
	public String mUserAgent;// 用户代理
	@SerializedName(value = "ru")
	public String mRequestUrl;// 请求URL

	@Override
	public String toString() {
		// Puts the request URL second rather than in field order, and prints any null field as the
		// text null.
		return "WebviewCrashBean [StartTime="+mStartTimeUs+", RequestUrl="+mRequestUrl+", WebviewName=" + mWebviewName +", ErrorDump=" +  mErrorDump+
				", ErrorType=" + mErrorType + ", CausedBy=" + mCausedBy + ", UserAgent=" + mUserAgent + "]" ;
	}
}
