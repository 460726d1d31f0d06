/*
 * Query record on TradeRecordBase describing an option contract, a holder account and clearing
 * settings; contractCode is the only field given a default, an empty string.
 */
package com.sellalia.common.bean;

/**
 * 查询属性
 *
 */
public class TradeRecord extends TradeRecordBase {
    public int securityType;
    public String underlyingCode;
    public String underlyingName;
    public String quantity;
    public String contractName;


    public String contractCode;     //期权合约代码
    public int contractType;        //期权合约类别
    public String accountId;      //股东账户
    public String typeName;
    public String holderCode;
    public String holdingCode;
    public String sideName;
    public String extra1;
    public String extra2;
    public int controlSwitch;
    public int clearType;
    public int market;
    public int settingWay;

    public TradeRecord() {
        this.contractCode = "";
    }

    /**
     * Prints the fields under short keys (zjzh, gdzh, zqdm, zqType, hydm, hyType, clType). hydm
     * shows holdingCode and hyType shows typeName, while the underlying, quantity, holder and
     * extra fields are left out.
     */
    @Override
    public String toString() {

        return "zjzh:" + fundAccount + ",gdzh:" + accountId + ",zqdm:" + contractCode + ",zqType:"
                + contractType + ",hydm:" + holdingCode + ",hyType:" + typeName + ",clType:"
                + clearType + ",market:" + market + ",controlSwitch:" + controlSwitch + ",settingWay:" + settingWay;
    }

}
