/*
 * Count plus a list of AdjustItem that the constructor creates empty.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class PageResult {

    public int count;
    public List<AdjustItem> items;

    public PageResult() {
        this.items = new ArrayList<AdjustItem>();
    }
}
