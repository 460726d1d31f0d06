/*
 * Single named entry that GroupInfo collects in its items list.
 */
package com.sellalia.common.bean;

public class GroupItem {

    public String name;
}
