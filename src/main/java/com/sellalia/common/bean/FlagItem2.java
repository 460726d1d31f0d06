package com.sellalia.common.bean;

/**
 * flag defaults to 0.
 */
public class FlagItem2 extends TradeRecordBase {
    // 调用方使用的其他项
    public String acctCode;
    public String bsCode;
    public String tradePassword;
    public String account;


    public int flag;

    public FlagItem2() {
        this.flag = 0;
    }
}
