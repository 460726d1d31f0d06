package com.sellalia.statistics.model;

import java.io.Serializable;

/**
 * 持仓统计表一行数据类
 */
public class StatisticsRow implements Serializable {
    /**
     * 成交量
     */
    private int volume;
    /**
     * 合约名称
     */
    private String name;
    /**
     * 合约代码
     */
    private String code;
    /**
     * 合约日期
     */
    private String date;
    /**
     * 交易时间
     */
    private String time;
    /**
     * 开盘价
     */
    private int open;
    /**
     * 最高价
     */
    private int high;
    /**
     * 最低价
     */
    private int low;
    /**
     * 收盘价
     */
    private int close;
    /**
     * 成交额
     */
    private int amount;
    /**
     * 总持仓量
     */
    private int count;
    /**
     * 最大收益点位
     */
    private int maxValue;
    /**
     * 最小收益点位
     */
    private int minValue;

    /**
     * Numeric fields are plain ints that stay 0 until set. No setter checks range or sign.
     */
    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Each String getter turns a null field into "", so callers can concatenate or compare without
     * a null check. The setters still store null as given.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time == null ? "" : time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public int getHigh() {
        return high;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public int getLow() {
        return low;
    }

    public void setLow(int low) {
        this.low = low;
    }

    public int getClose() {
        return close;
    }

    public void setClose(int close) {
        this.close = close;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * maxValue and minValue are stored independently, and nothing keeps minValue at or below
     * maxValue.
     */
    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
}
