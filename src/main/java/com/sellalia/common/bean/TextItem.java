/*
 * Trade record carrying one text field that starts as an empty string.
 */
package com.sellalia.common.bean;

public class TextItem extends TradeRecordBase {

    public String text;

    public TextItem() {
        this.text = "";
    }
}
