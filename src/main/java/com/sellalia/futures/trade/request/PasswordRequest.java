/*
 * Old and new passwords plus branch and account numbers for [180,3].
 */
package com.sellalia.futures.trade.request;

public class PasswordRequest {
    //营业部号
    public String branchNo = "9999";
    //资金账号
    public String accountNo = "100001";
    public String oldPassword;
    public String newPassword;
}
