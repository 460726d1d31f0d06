/*
 * Order choice entry with market, code, name, remark and an enabled flag; selected starts false,
 * and min and max start at -1.
 */
package com.sellalia.common.bean;

public class OrderSpec {

    public byte market;
    public String code;
    public String name;
    public String remark;
    public boolean selected;
    public int min;
    public int max;
    public boolean enabled;

    public OrderSpec() {
        this.selected = false;
        this.min = -1;
        this.max = -1;
    }
}
