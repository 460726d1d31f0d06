/*
 * Holds one order row as public fields, mostly strings. Every string getter turns null into an
 * empty string, and the trade count getter also drops any fractional part.
 */
package com.sellalia.moni.bean;

import android.text.TextUtils;

public class CelueOrderList {
    /**
     * The fields are public, so reading them directly skips the null-to-empty conversion that the
     * getters apply.
     */
    public String optionsCode;//代码，String

    public String optionsName;//名称，String

    public String optionsTradeMarket;//交易市场,String

    public String optionsBSType;//买卖方向

    public String optionsTradeCount;//(期权)数量,String

    public String optionsTradePrice;//委托价格,String

    public String optionsKPCType;//开平仓类型，String

    public String optionsPriceType;//价格类型，String

    public String optionsCovered;//Covered 标志，String

    public String optionsMargin;//保证金，（期权类）String

    /**
     * Plain int, so it reads 0 when no value was set, and its getter does no conversion.
     */
    public int optionsFOKIndex;//FOK 套利指令

    public String getOptionsCode() {
        return optionsCode==null?"":optionsCode;
    }

    public void setOptionsCode(String optionsCode) {
        this.optionsCode = optionsCode;
    }

    public String getOptionsName() {
        return optionsName==null?"":optionsName;
    }

    public void setOptionsName(String optionsName) {
        this.optionsName = optionsName;
    }

    public String getOptionsTradeMarket() {
        return optionsTradeMarket==null?"":optionsTradeMarket;
    }

    public void setOptionsTradeMarket(String optionsTradeMarket) {
        this.optionsTradeMarket = optionsTradeMarket;
    }

    public String getOptionsBSType() {
        return optionsBSType==null?"":optionsBSType;
    }

    public void setOptionsBSType(String optionsBSType) {
        this.optionsBSType = optionsBSType;
    }

    public String getOptionsTradeCount() {
        // Empty or null gives "". Otherwise the text is cut at the first dot, so "10.0" gives "10"
        // and "5" stays "5". A value such as ".5" gives "", because the dot is at index 0.
        return TextUtils.isEmpty(optionsTradeCount)?"":optionsTradeCount.indexOf(".")!=-1?optionsTradeCount.substring(0,optionsTradeCount.indexOf(".")):optionsTradeCount;
    }

    public void setOptionsTradeCount(String optionsTradeCount) {
        this.optionsTradeCount = optionsTradeCount;
    }

    public String getOptionsTradePrice() {
        return optionsTradePrice==null?"":optionsTradePrice;
    }

    public void setOptionsTradePrice(String optionsTradePrice) {
        this.optionsTradePrice = optionsTradePrice;
    }

    public String getOptionsKPCType() {
        return optionsKPCType==null?"":optionsKPCType;
    }

    public void setOptionsKPCType(String optionsKPCType) {
        this.optionsKPCType = optionsKPCType;
    }

    public String getOptionsPriceType() {
        return  optionsPriceType==null?"":optionsPriceType;
    }

    public void setOptionsPriceType(String optionsPriceType) {
        this.optionsPriceType = optionsPriceType;
    }

    public String getOptionsCovered() {
        return optionsCovered==null?"":optionsCovered;
    }

    public void setOptionsCovered(String optionsCovered) {
        this.optionsCovered = optionsCovered;
    }

    public String getOptionsMargin() {
        return optionsMargin==null?"":optionsMargin;
    }

    public void setOptionsMargin(String optionsMargin) {
        this.optionsMargin = optionsMargin;
    }

    public int getOptionsFOKIndex() {
        return optionsFOKIndex;
    }

    public void setOptionsFOKIndex(int optionsFOKIndex) {
        this.optionsFOKIndex = optionsFOKIndex;
    }
}
