/*
 * Holds the parameters of an option list query: a code, byte-sized filter and sort settings, and a
 * short start position and request count. toString joins them into one labelled line.
 */
package com.sellalia.common.bean;

public class OptionQueryBean {

	public String          code;
	public byte            sortCategory;
	public byte            direction;
	public byte            activity;
	public byte market;
	public byte volatility;
	public byte       expiryDate;
	public short       startPosition;
	public short		requestCount;
	public byte	 		filterFlag;

	@Override
	public String toString() {
		return "code:" + code + " market:"+ market +" 方向:" + direction + " 到期日:" + expiryDate + " 虚实度:" + volatility
				+ " 活跃度:" + activity + " 排序类别:" + sortCategory + " 起始位置:" + startPosition + " 请求数量:" + requestCount + " 筛选标志:" + filterFlag;
	}
}
