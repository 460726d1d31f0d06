package com.sellalia.common.bean;

/**
 * K 线的一根: 日期/时间, 开高低收 (整数价格), 成交量, 成交额, 持仓量.
 */
public class KLineData {
    public int date;                //日期
    public int time;                //时间
    public int openPrice;           //开盘
    public int highPrice;           //最高
    public int lowPrice;            //最低
    public int closePrice;          //收盘
    public int preClose;            //前一根的收盘
    /**
     * Volume, amount and open interest are longs, so they can hold values beyond the int range
     * used for prices.
     */
    public long volume;             //成交量
    public long amount;             //成交额
    public long openInterest;       //持仓量
    public long totalVolume;        //累计成交量
    public boolean useOpenAsBase;   //第一根没有前收, 以开盘价为基准
}
