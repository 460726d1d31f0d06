/*
 * Parameters for order queries. Of these, OrderQueryNet's query methods pack only branchNo and
 * accountNo.
 */
package com.sellalia.futures.trade.request;

public class OrderQueryRequest {
    //营业部号
    public String branchNo = "9999";
    //资金账号
    public String accountNo = "100001";
    //所属营业部号
    public String ownerBranchNo = "9999";
    public String orderNo = "";
    public String contractCode = "";
    //开始日期
    public String beginDate = "";
    public String endDate = "";
}
