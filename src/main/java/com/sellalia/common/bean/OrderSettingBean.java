package com.sellalia.common.bean;

/**
 * Order query settings; the defaults give 5 rows per page, a 256-byte buffer and a 60-second
 * timeout.
 */
public class OrderSettingBean {

	public String  dateFrom = ""; // 开始日期
	public String  dateTo = ""; // 结束日期
	public int     pageSize = 5; // 页尺寸
	public int     bufferSize = 256; // 缓冲区尺寸
	public int     flag; // 排序方式
	public int     mode;
	public String  extra = ""; // 扩展设置
	public int     timeout = 60; // 超时,秒
	public String  accountNo = ""; // 账号
	public String  password = ""; // 密码
	/**
	 * Kept as a string, defaulting to "0".
	 */
	public String  level = "0";
	public String  code; // 证券代码
	public String  memo = ""; // 备注

}
