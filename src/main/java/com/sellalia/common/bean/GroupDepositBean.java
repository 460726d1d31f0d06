/*
 * Holds the inputs of a request with two legs: fund account, password, branch, each leg's code and
 * direction, a combo id and code, wtNum, a date range and a market. toString lists every field
 * except price and branch, and prints the password as asterisks.
 */
package com.sellalia.common.bean;

public class GroupDepositBean {
    public String price;


    public String zjzh;
    public String password;
    public String branch;
    public int    type;
    public int     legDirect1;
    public int     legDirect2;
    public String  wtNum;
    public String  comboId;
    public String  comboCode;
    public String  legCode1;
    public String  legCode2;
    public String  startDate;
    public String  endDate;
    /**
     * Starts at -1 instead of the int default 0, so an unset market shows as -1 in toString.
     */
    public int     market = -1;

    /**
     * Lists every field for logging, with the password value masked.
     */
    @Override
    public String toString() {
        return "GroupDepositBean{" +
                "zjzh='" + zjzh + '\'' +
                ", passWord='***'" +
                ", market=" + market +
                ", comboCode='" + comboCode + '\'' +
                ", comboId='" + comboId + '\'' +
                ", type=" + type +
                ", LegCode1='" + legCode1 + '\'' +
                ", LegDirect1=" + legDirect1 +
                ", LegCode2='" + legCode2 + '\'' +
                ", LegDirect2=" + legDirect2 +
                ", wtNum=" + wtNum +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }
}
