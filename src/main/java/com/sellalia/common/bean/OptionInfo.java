/*
 * Option description: code, name, strike price, option type, sector code and market.
 */
package com.sellalia.common.bean;

/**
 * 期权基本信息
 *
 */
public class OptionInfo {

    public String code;     // 证券代码
    public String name;     // 证券名称
    public Double price;    // 行权价
    public int type;        // 期权类型
    public String sector;   // 合约代码
    public int market;      // 期权市场

    /**
     * Prints short labels (zqdm, zqmc, hydm, xqj) rather than the field names; price is a boxed
     * Double, so it prints "null" when unset.
     */
    @Override
    public String toString() {
        return "OptionInfo{" +
                "zqdm='" + code + '\'' +
                ", zqmc='" + name + '\'' +
                ", hydm='" + sector + '\'' +
                ", market=" + market +
                ", xqj=" + price +
                ", type='" + type + '\'' +
                '}';
    }
}
