/*
 * Option order request built on TradeRecordBase; the constructor sets extra1 to 0, remark to an
 * empty string and securityType to 27, leaving the order fields, orderNo and status for the
 * caller.
 */
package com.sellalia.common.bean;

public class OrderRequest extends TradeRecordBase {
    public int calcType;

    public int market;      // 交易市场
    public String account;  // 股东账号
    public String price;    // 委托价格
    public int direction;   // 买卖方向
    public int quantity;    // 委托数量
    public int priceType;   // 价格类别
    public String status;

    public String contractCode;    //合约代码
    public int offsetFlag;  // 开平仓标志
    public int fokFlag;     // FOK标识
    public String orderNo;
    public int extra1;
    public String remark;
    public int securityType;        // 证券类型

    public OrderRequest() {
        this.extra1 = 0;
        this.remark = "";
        this.securityType = 27;
    }

    /**
     * Labels each field in Chinese with no separators between entries; it covers account,
     * contract, market, side, offset, price, quantity, price type, FOK flag and security type, but
     * not orderNo, status, remark or calcType.
     */
    @Override
    public String toString() {
        return "资金账户：" + fundAccount +
                "交易密码：" + password +
                "股东账号：" + account +
                "期权合约代码：" + contractCode +
                "交易市场：" + market +
                "买卖类别：" + direction +
                "开平仓标志：" + offsetFlag +
                "委托价格：" + price +
                "委托数量：" + quantity +
                "价格类别：" + priceType +
                "FOK标识：" + fokFlag +
                "证券类型：" + securityType;
    }
}
