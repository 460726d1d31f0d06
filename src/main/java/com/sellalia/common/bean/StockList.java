package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty list of StockInfo2 items, ready to fill.
 */
public class StockList {

    public List<StockInfo2> items;

    public StockList() {
        this.items = new ArrayList<StockInfo2>();
    }
}
