/*
 * Holds an account string, its PriceData user and a token, all set by the constructor.
 */
package com.sellalia.common.bean;

public class AccountTokenBean {
    public String account;
    public PriceData user;
    public String token;

    public AccountTokenBean(String account, PriceData user, String token) {
        this.account = account;
        this.user = user;
        this.token = token;
    }
}
