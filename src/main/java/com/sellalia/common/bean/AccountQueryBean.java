package com.sellalia.common.bean;

/**
 * 账户查询参数: 账号, 密码, 查询类别/方式, 条数.
 */
public class AccountQueryBean {
    public String account;
    public String password;
    public String queryType;
    public String queryMode;
    /**
     * The row count is a string, like every other field, and stays null until set.
     */
    public String limit;
}
