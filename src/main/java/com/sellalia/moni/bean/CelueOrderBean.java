/*
 * Wraps a list of CelueOrderList entries that starts empty instead of null.
 */
package com.sellalia.moni.bean;

import java.util.LinkedList;
import java.util.List;

public class CelueOrderBean {
    public List<CelueOrderList> data = new LinkedList<CelueOrderList>();
}
