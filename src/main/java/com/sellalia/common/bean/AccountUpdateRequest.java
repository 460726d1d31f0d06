package com.sellalia.common.bean;

/**
 * 账户请求参数: 客户资料修改 (账户, 学历, 职业, 诚信类型, 各输入项).
 */
public class AccountUpdateRequest {
    public String accountCode;
    public String accountName;
    /**
     * The numbered inputText fields skip 11 to 15. Each is a string and stays null until set.
     */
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
}
