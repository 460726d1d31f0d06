/*
 * Handles the request side of HttpTransferData: from the first header line it keeps the method and
 * URL, and it passes the Host value to the connection's process info.
 */
package com.welvilio.parser;

import com.welvilio.cache.ConfigHelper;
import com.welvilio.session.NetworkSession;

/**
 * 解析请求行
 */
public final class RequestLineData extends HttpTransferData {

	private String method = null;
	private String url = null;

	public RequestLineData(NetworkSession session, long startTime, long endTime, int count, int position, int selectTime) {
		super(session, startTime, endTime, count, position, selectTime);
	}

	public RequestLineData(NetworkSession session, long startTime, long endTime, int count, int selectTime) {
		this(session, startTime, endTime, 1, 0, selectTime);
	}

	@Override
	public final void parseLine(String line) {
		if (line == null) return;
		/* 请求行, 如 GET / HTTP/1.1 */
		line = line.trim();
		// Splits on runs of whitespace: the first token is the method and the second the URL. With
		// more than three tokens, those between the URL and the last one are appended to the URL;
		// with fewer than three, both stay unset and connection details are logged.
		String[] arr = line.split("\\s+");
		if (arr.length >= 3) {
			method = arr[0];
			url = arr[1];
			if (arr.length > 3) {
				for (int i = 2; i < arr.length-1; i++) {
					if (i != (arr.length - 2)) url += " ";
					url += arr[i];
				}
			}
		} else {
			ConfigHelper.logInfo(" \u8bf7\u6c42URL\u4e0d\u6b63\u5e38! " + line + ", connectNum:" + getConnection().getSessionId() + ", localPort"
					+ getConnection().getLocalPort() + "----->targetIP:" + getConnection().getRemoteAddress() + ":" + getConnection().getRemotePort());
		}
	}

	@Override
	public final void setHost(String host) {
		getConnection().setProcessInfo(host);
	}

	/**
	 * 获取请求的URL
	 */
	public final String getUrl() {
		return this.url == null ? "" : url;
	}

	public final String getMethod() {
		// Never null, so isHeadRequest can compare it directly even before a request line was
		// parsed.
		return method == null ? "" : method;
	}

}
