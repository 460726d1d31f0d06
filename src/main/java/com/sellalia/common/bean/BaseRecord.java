/*
 * Serializable base for records, holding fund account, password, session key, token, branch and
 * channel; RecordEntry and TradeRecordBase extend it.
 */
package com.sellalia.common.bean;

import java.io.Serializable;

/**
 * 基础数据
 *
 */
public class BaseRecord implements Serializable {
    public String fundAccount;      //资金账号
    public String password;         //交易密码
    public String sessionKey;
    public String token;
    public int branch;
    public int channel;
}
