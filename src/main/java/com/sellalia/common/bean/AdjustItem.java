package com.sellalia.common.bean;

/**
 * 行情明细应答中的一条 (日期, 开高低收, 量额, 持仓, 结算价), 用于除权提醒; name/code 为合约.
 */
public class AdjustItem {
    public String code;
    public String name;
    public int type;
    public int date;
    /**
     * Prices here are plain ints. Unlike StockInfo, this class carries no decimal count of its
     * own.
     */
    public int openPrice;
    public int highPrice;
    public int lowPrice;
    public int closePrice;
    public int preClose;
    public int volume;
    public int volumeInHundredMillions;
    public int amount;
    public int openInterest;
    public int settlePrice;
    public int cashDividend;        //派息
    public int bonusShares;         //送股
    public int transferShares;      //转增
    public int rightsShares;        //配股
    public int rightsPrice;         //配股价
}
