package com.sellalia.common.bean;

/**
 * Defaults are name "", type 0 and kind 1.
 */
public class SettingItem extends RecordEntry {
    // 调用方使用的其他项
    public String market;
    public String stockCode;
    public String direction;


    public String name;
    public int type;
    public int kind;

    public SettingItem() {
        this.name = "";
        this.type = 0;
        this.kind = 1;
    }
}
