/*
 * Branch and account number defaults shared by the request classes that extend it.
 */
package com.sellalia.futures.trade.request;

public class BaseRequest {
    //营业部号
    public String branchNo = "9999";
    //资金账号
    public String accountNo = "100001";
}
