package com.sellalia.common.bean;

/**
 * text and label default to empty strings.
 */
public class CountItem extends TradeRecordBase {
    // 调用方使用的其他项
    public String market;
    public String shareholderAccount;
    public String stockCode;
    public String orderType;


    public int count;
    public String text;
    public String label;
    public int flag;

    public CountItem() {
        this.text = "";
        this.label = "";
    }
}
