/*
 * Display cell for a price: text, status, count, value, selection, range fields and a background
 * color. All three constructors set the same defaults (text "- - - -", status -1, count 0, not
 * selected, min and max -1) and then apply any value or text passed in. bgColor is left at zero.
 */
package com.sellalia.common.bean;

public class PriceData {

    public String text;         // 显示文字
    public int status;
    public int count;
    public int value;
    public boolean selected;
    public int min;
    public int max;
    public boolean enabled;
    public int bgColor;         // 背景色

    public PriceData() {
        this.text = "- - - -";
        this.status = -1;
        this.count = 0;
        this.selected = false;
        this.min = -1;
        this.max = -1;
    }

    public PriceData(int value) {
        this.text = "- - - -";
        this.status = -1;
        this.count = 0;
        this.selected = false;
        this.min = -1;
        this.max = -1;
        this.value = value;
    }

    /**
     * Sets text to the placeholder and then overwrites it, so a null argument leaves text null
     * rather than the placeholder.
     */
    public PriceData(String text, int value) {
        this.text = "- - - -";
        this.status = -1;
        this.count = 0;
        this.selected = false;
        this.min = -1;
        this.max = -1;
        this.text = text;
        this.value = value;
    }
}
