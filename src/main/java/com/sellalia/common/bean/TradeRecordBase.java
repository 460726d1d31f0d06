/*
 * Adds request id, order id, error code, time text and message to BaseRecord for trade requests
 * and replies.
 */
package com.sellalia.common.bean;

public class TradeRecordBase extends BaseRecord {
    public String requestId;        //请求编号
    public int orderId;             //委托编号
    public int errorCode;           //错误码
    public String timeText;
    public String message;          //消息通知
}
