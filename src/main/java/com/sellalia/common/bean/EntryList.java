/*
 * Pairs a count with a list of EntryItem; nothing creates the list, so it starts null.
 */
package com.sellalia.common.bean;

import java.util.List;

public class EntryList {

    public int count;
    public List<EntryItem> items;
}
