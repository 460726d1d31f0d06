/*
 * Settings record on RecordEntry with stock code, market and direction; name starts empty, type at
 * 0 and kind at 1.
 */
package com.sellalia.common.bean;

public class SettingItem extends RecordEntry {

    public String name;
    public int type;
    public int kind;
    public String stockCode;
    public int market;
    public int direction;

    public SettingItem() {
        this.name = "";
        this.type = 0;
        this.kind = 1;
    }
}
