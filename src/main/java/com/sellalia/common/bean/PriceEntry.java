/*
 * Named quote row holding a code, an optional note, and bid and ask PriceData cells.
 */
package com.sellalia.common.bean;

public class PriceEntry {

    public String code;
    public String note;
    public String name;
    public PriceData bidPrice;
    public PriceData askPrice;

    /**
     * Sets only name, code and bidPrice; note and askPrice stay null, so code that reads askPrice
     * must handle null for rows built this way.
     */
    public PriceEntry(String name, PriceData bidPrice, String code) {
        this.code = code;
        this.bidPrice = bidPrice;
        this.name = name;
    }

    public PriceEntry(String name, PriceData bidPrice, String code, String note, PriceData askPrice) {
        this.code = code;
        this.bidPrice = bidPrice;
        this.name = name;
        this.note = note;
        this.askPrice = askPrice;
    }
}
