/*
 * Order-entry record built on TradeRecordBase, so it also carries the fund account, password and
 * session fields; side and offsetFlag default to 1 and note to an empty string.
 */
package com.sellalia.common.bean;

/**
 * 委托通用逻辑存储类
 *
 */
public class EntrustInfo extends TradeRecordBase {
    public int market;      // 交易市场
    public int side;        // 买卖方向
    public String code;     // 合约代码
    public int quantity;    // 委托数量
    public int priceType;   // 价格类别
    public String price;    // 委托价格
    public String holderAccount;    // 股东帐号
    public int reserved;    // 保留字段
    public String note;     // 备注字段
    public int offsetFlag;  // 开平仓标志
    public int fokFlag;     // fok标识
    public String contractType;    // 证券类别

    public EntrustInfo() {
        this.side = 1;
        this.offsetFlag = 1;
        this.note = "";
    }

    /**
     * Joins the fields with Chinese labels and no separators, so each value runs straight into the
     * next label; it suits logs, not parsing, and leaves out quantity, note and the flags.
     */
    @Override
    public String toString() {
        return "合约代码:" + code + "交易市场:" + market +
                "资金账号:" + fundAccount +
                "股东账号:" + holderAccount + "委托价格:" + price
                + "买卖类别:" + side + "价格类别：" + priceType;
    }
}
