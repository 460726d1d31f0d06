package com.sellalia.common.bean;

/**
 * Query parameters for date-ranged, paged and sorted trade record requests.
 */
public class TradeParamBean extends TradeRecordBase {
    // 调用方使用的其他项
    public int market;
    public int shareholderAccount;
    public String stockCode;
    public int orderType;
    public String orderQuantity;

    public String startDate = ""; // 开始日期
    public String endDate = ""; // 结束日期
    public int pageIndex;
    public int pageSize;
    public String sortField;
}
