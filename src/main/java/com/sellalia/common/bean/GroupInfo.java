/*
 * Named, coded group whose item list is created empty in the constructor, so callers can add items
 * straight away.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {

    public String name;
    public String code;
    public List<GroupItem> items;

    public GroupInfo() {
        this.items = new ArrayList<GroupItem>();
    }
}
