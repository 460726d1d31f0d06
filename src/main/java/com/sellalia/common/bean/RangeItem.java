/*
 * Start and end integers of a range; both start at zero.
 */
package com.sellalia.common.bean;

public class RangeItem {

    public int start;
    public int end;
}
