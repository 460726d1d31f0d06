package com.sellalia.policy.balance;

import java.io.Serializable;

/**
 * Serializable row of profit data; order defaults to 0.
 */
public class ProfitEntry implements Serializable {
    public String name;
    public String value;
    public int flag;
    public String detail;
    public int rank;
    public String kind;
    public int level;
    public int count;
    public String remark;
    public int order = 0;
}
