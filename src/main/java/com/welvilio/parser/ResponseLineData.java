package com.welvilio.parser;

import com.welvilio.session.NetworkSession;

/**
 * 解析响应行
 */
public final class ResponseLineData extends HttpTransferData {

	/**
	 * @param connection network session object
	 * @param startTime  数据开始的时间
	 * @param endTime    数据结束时间
	 * @param count      未使用
	 * @param selectTime selectTime
	 */
	public ResponseLineData(NetworkSession connection, long startTime, long endTime, int count, int selectTime) {
		// count and position are both forced to 0, whatever the caller passes.
		super(connection, startTime, endTime, 0, 0, selectTime);
	}

	@Override
	public final void parseLine(String line) {
		if (line == null) return;
		// Only the status code is taken from the status line; the reason phrase is dropped.
		setStatusCode(HttpProtocol.parseStatusCode(line));
	}

}
