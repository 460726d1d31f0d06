/*
 * One page of StockInfo entries with count, limit, flag and start position; the list starts empty.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class SectionList {

    public int count;
    public int limit;
    public int flag;
    public int startPos;
    public List<StockInfo> items;

    public SectionList() {
        this.items = new ArrayList<StockInfo>();
    }
}
