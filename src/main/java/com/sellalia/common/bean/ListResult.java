/*
 * Paged K-line result with count, index and size, and a list created empty so rows can be appended
 * at once.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class ListResult {

    public int count;
    public int index;
    public int size;
    public List<KLineData> items;

    public ListResult() {
        this.items = new ArrayList<KLineData>();
    }
}
