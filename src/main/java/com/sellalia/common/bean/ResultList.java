/*
 * Count plus a TickData list that the constructor creates empty.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class ResultList {

    public int count;
    public List<TickData> items;

    public ResultList() {
        this.items = new ArrayList<TickData>();
    }
}
