package com.sellalia.common.bean;

import java.io.Serializable;

/**
 * 银证/银衍转账: 请求 (资金账号, 银行, 金额, 方向, 密码) 与银行账户应答 (各操作是否要输入资金/银行密码).
 */
public class BankTransferBean implements Serializable {
    /**
     * The bean is Serializable, so any field added to it must also be serializable.
     */
    public String fundAccount;      //资金账号
    public String token;            //交易密码
    public String fundPwd;          //资金密码
    public String inputPwd;         //银行密码
    public String bankCode;         //银行编码
    public String bankName;         //银行名称
    public String bankAccount;      //银行账号
    /**
     * currency and transferType are int codes, while transferAmount is kept as a string.
     */
    public int currency;         //币种
    public String transferAmount;   //转账金额
    public int transferType;        //转账方向
    public String sequenceNo;
    public String remarkNo;
    public int queryBankPwdFlag;    //余额查询 银行密码标志
    public int queryBrokerPwdFlag;  //余额查询 券商密码标志
    public int outFundPwdFlag;      //券转银 资金密码标志
    public int outBankPwdFlag;      //券转银 银行密码标志
    public int inFundPwdFlag;       //银转券 资金密码标志
    public int inBankPwdFlag;       //银转券 银行密码标志
    public int extraFlag;
}
