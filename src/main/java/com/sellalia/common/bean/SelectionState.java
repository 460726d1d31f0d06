/*
 * Selection and paging state over a StockInfo list, built on TypedValueBean; fromType and toType
 * start at -1.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class SelectionState extends TypedValueBean {
    public int status;
    public String code;
    public int sequence;


    public int total;
    public int index;
    public boolean selected;
    public byte fromType;
    public byte toType;
    public int offset;
    public List<StockInfo> items;

    public SelectionState() {
        this.selected = false;
        this.fromType = -1;
        this.toType = -1;
        this.offset = 0;
        this.items = new ArrayList<StockInfo>();
    }

    /**
     * Restores the selection, both type markers, offset and index, and empties the list in place;
     * status, code, sequence and total are left as they were. The same list object is kept, so
     * anyone holding it sees it emptied.
     */
    public void reset() {
        this.selected = false;
        this.fromType = -1;
        this.toType = -1;
        this.offset = 0;
        this.index = 0;
        this.items.clear();
    }
}
