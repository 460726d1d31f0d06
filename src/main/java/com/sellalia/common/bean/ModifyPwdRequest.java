package com.sellalia.common.bean;

/**
 * 修改密码请求: 账号, 密码, 旧/新密码, 密码类别.
 */
public class ModifyPwdRequest {
    public String account;
    public String password;
    public String oldPwd;
    public String newPwd;
    public int type;
}
