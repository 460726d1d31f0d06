/*
 * Parameters for a stock data query: type, code, flag and level, a date range whose start defaults
 * to 0, and a cap of 200 items per request.
 */
package com.sellalia.common.bean;

public class StockParams {

    public byte type;
    public String code;
    public byte flag;
    public byte level;
    public int startDate;       // 起始日期
    public int endDate;     // 结束日期 99991231
    public short maxQuantity;   // 最多请求数量 200

    public StockParams() {
        this.startDate = 0;
        this.endDate = 99991231;
        this.maxQuantity = 200;
    }
}
