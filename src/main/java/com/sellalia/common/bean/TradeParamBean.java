/*
 * Extends TradeRecordBase with a date range, page index and size, and a sort field.
 */
package com.sellalia.common.bean;

public class TradeParamBean extends TradeRecordBase {
    public String startDate = ""; // 开始日期
    public String endDate = ""; // 结束日期
    public int pageIndex;
    public int pageSize;
    public String sortField;
}
