/*
 * Holds one row of position statistics as a plain serializable bean. It stores contract identity
 * strings; integer price, volume, amount, open-interest and profit-point figures; and the cells of
 * a four-column trade-statistics row, each with its own background and text colour, plus a row
 * height. Every field is reached through a getter/setter pair that does no validation. String
 * getters substitute an empty string for null, and int fields read as 0 until they are set.
 */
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
     * 成交统计表的一行: 类别, 认购, 认沽, 合计 four cells, each with its own background and text
     * colour, and the row height in pixels.
     */
    private String type;
    /**
     * The call, put and total cells are held as text, so numeric figures must be formatted by
     * whoever fills the row.
     */
    private String call;
    private String put;
    private String total;
    /**
     * Background and text colours are raw ints passed through unchanged; each reads as 0 until its
     * setter is called.
     */
    private int typeBackground;
    private int callBackground;
    private int putBackground;
    private int totalBackground;
    private int typeTextColor;
    private int callTextColor;
    private int putTextColor;
    private int totalTextColor;
    /**
     * Row height in pixels, stored as given and 0 until set.
     */
    private int height;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Each String getter in this class maps null to an empty string, so a row missing that field
     * still reads as blank text; the setters store null unchanged.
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

    /**
     * Prices, amount and counts are plain ints with no scale applied here; where the decimal point
     * falls is up to the code that fills and reads the row.
     */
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
     * maxValue and minValue are set independently; nothing here checks that the maximum is not
     * below the minimum.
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

    /**
     * Same null-to-empty rule as the other text getters, so a blank category cell is returned as
     * an empty string.
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCall() {
        return call == null ? "" : call;
    }

    public void setCall(String call) {
        this.call = call;
    }

    public String getPut() {
        return put == null ? "" : put;
    }

    public void setPut(String put) {
        this.put = put;
    }

    public String getTotal() {
        return total == null ? "" : total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public int getTypeBackground() {
        return typeBackground;
    }

    public void setTypeBackground(int typeBackground) {
        this.typeBackground = typeBackground;
    }

    public int getCallBackground() {
        return callBackground;
    }

    public void setCallBackground(int callBackground) {
        this.callBackground = callBackground;
    }

    public int getPutBackground() {
        return putBackground;
    }

    public void setPutBackground(int putBackground) {
        this.putBackground = putBackground;
    }

    public int getTotalBackground() {
        return totalBackground;
    }

    public void setTotalBackground(int totalBackground) {
        this.totalBackground = totalBackground;
    }

    public int getTypeTextColor() {
        return typeTextColor;
    }

    public void setTypeTextColor(int typeTextColor) {
        this.typeTextColor = typeTextColor;
    }

    public int getCallTextColor() {
        return callTextColor;
    }

    public void setCallTextColor(int callTextColor) {
        this.callTextColor = callTextColor;
    }

    public int getPutTextColor() {
        return putTextColor;
    }

    public void setPutTextColor(int putTextColor) {
        this.putTextColor = putTextColor;
    }

    public int getTotalTextColor() {
        return totalTextColor;
    }

    public void setTotalTextColor(int totalTextColor) {
        this.totalTextColor = totalTextColor;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
