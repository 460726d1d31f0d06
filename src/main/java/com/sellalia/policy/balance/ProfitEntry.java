package com.sellalia.policy.balance;

import java.io.Serializable;

/**
 * Serializable leg of a strategy order: the contract (name, code, market, price decimals), its
 * side (direction 1 buy / 2 sell, optionType "C"/"P", coveredFlag 1 covered), the reference price
 * in scaled units, the entered order price and the margin per contract from the margin query.
 */
public class ProfitEntry implements Serializable {
    public String name;
    public String code;
    public int direction;
    public String optionType;
    public int market;
    public int decimals;
    public int price;
    public String orderPrice;
    public String unitMargin;
    public int coveredFlag = 0;
}
