/*
 * Adds name, level, type and flag to RecordEntry; name starts empty and level zero.
 */
package com.sellalia.common.bean;

public class AccountEntry extends RecordEntry {
    public String name;
    public int level;
    public int type;
    public int flag;

    public AccountEntry() {
        this.name = "";
        this.level = 0;
    }
}
