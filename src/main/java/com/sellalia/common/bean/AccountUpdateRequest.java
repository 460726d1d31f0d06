package com.sellalia.common.bean;

/**
 * 账户请求参数: 客户资料修改 (账户, 学历, 职业, 诚信类型, 各输入项), 以及转账与改密的账号, 密码, 银行, 金额.
 */
public class AccountUpdateRequest {
    public String accountCode;
    public String accountName;
    public String inputText4;
    public String inputText5;
    public String inputText6;
    public String inputText7;
    public String educationCode;
    public String occupationCode;
    public String inputText8;
    public String inputText9;
    public String inputText10;
    public String honestTypeCode;
    public String inputText16;
    public String inputText17;
    public String account;
    public String password;
    public String bankCode;
    public String bankAccount;
    public String bankPassword;
    public String amount;
    public String currencyType;
    public String transferType;
    public String oldPassword;
    public String newPassword;
    public String confirmPassword;
    public String commPassword;
    public String fundPassword;
    public String newFundPassword;
}
