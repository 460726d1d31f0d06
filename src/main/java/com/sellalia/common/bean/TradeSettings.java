/*
 * Trade settings with an account, two flags defaulting to 1, a zero count, a preset expiry date
 * and a maximum duration of 240 minutes.
 */
package com.sellalia.common.bean;

public class TradeSettings {

    public byte type;
    public String account;
    public byte flag1;
    public byte flag2;
    public int count;
    public int expiryDate;              // 有效期限
    public short maxDuration;           // 最长作用时间(分钟) 一天：240

    public TradeSettings() {
        this.flag1 = 1;
        this.flag2 = 1;
        this.count = 0;
        this.expiryDate = 20481231;
        this.maxDuration = 240;
    }
}
