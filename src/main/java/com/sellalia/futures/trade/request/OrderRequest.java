/*
 * Order parameters that FundsNet.placeOrder packs field by field into the [180,30] table. The
 * price is a string, while the trigger and stop prices are ints. Fields with initializers, such as
 * a volume of 1 and zero trigger and stop prices, are sent as they are unless the caller changes
 * them.
 */
package com.sellalia.futures.trade.request;

public class OrderRequest extends BaseRequest {

    public String marketCode;
    public String contractCode;

    public String clientNo = "100001";

    /**
     * 委托价格
     */
    public String entrustPrice;

    /**
     * 委托类型
     */
    public int entrustDirection;

    /**
     * 委托属性
     */
    public int entrustPriceType;

    /**
     * 委托方式
     */
    public int entrustType = 1;

    /**
     * 开平标志
     */
    public int offsetFlag = 3;

    /**
     * 投机标志
     */
    public int hedgeFlag = 2;

    /**
     * 有效期标志
     */
    public int validity = 3;

    /**
     * 触发条件
     */
    public int triggerType = 1;

    /**
     * 委托数量
     */
    public int volume = 1;

    /**
     * 最小量
     */
    public int minVolume = 1;

    /**
     * 触发价格
     */
    public int triggerPrice = 0;

    /**
     * 止损价格
     */
    public int stopPrice = 0;
}
