package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty list of UnderlyingItem items, ready to fill.
 */
public class StockList {

    public List<UnderlyingItem> items;

    public StockList() {
        this.items = new ArrayList<UnderlyingItem>();
    }
}
