/*
 * Count plus a TrendInfo list that starts empty, ready for callers to append to.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class ResultContainer {

    public int count;
    public List<TrendInfo> items;

    public ResultContainer() {
        this.items = new ArrayList<TrendInfo>();
    }
}
