package com.sellalia.common.bean;

/**
 * 分时走势的一个点: 时间, 价格, 均价, 成交量/额, 持仓量, 以及分笔明细的买卖价量.
 */
public class TrendInfo {
    public String timeText;         //时间 HH:mm
    public short timeStep;
    /**
     * Prices and the bid/ask fields are int, while volume, amount and the running totals are long
     * and can hold values past the int range.
     */
    public int price;               //价格
    public int averagePrice;        //均价
    public long volume;             //成交量
    public long amount;             //成交额
    public long openInterest;       //持仓量
    public long positionChange;
    public long totalAmount;
    public long totalVolume;
    public short tradeCount;
    public int bidPrice;
    public int askPrice;
    public int bidVolume;
    public int askVolume;
    public int preClose;
    public int highPrice;
    public int lowPrice;
    public int openPrice;
    public int closePrice;
    public int settlePrice;
    public int changeRate;
}
