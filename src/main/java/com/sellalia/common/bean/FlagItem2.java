package com.sellalia.common.bean;

/**
 * flag defaults to 0.
 */
public class FlagItem2 extends TradeRecordBase {
    public int flag;

    public FlagItem2() {
        this.flag = 0;
    }
}
