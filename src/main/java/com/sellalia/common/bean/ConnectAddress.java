package com.sellalia.common.bean;

/**
 * 当前连接的服务器: 行情地址, 期权/股票交易地址 (地址列表中的完整一项) 及交易服务器返回的信息.
 */
public class ConnectAddress {
    /**
     * Every field is a string and stays null until set.
     */
    public String address;          //行情地址
    public String qqAddress;        //期权交易地址
    public String gpAddress;        //股票交易地址
    public String qqServerInfo;     //期权交易服务器信息
    public String gpServerInfo;     //股票交易服务器信息
}
