/*
 * Holds one row of a futures query result: code, column values and selection flag.
 */
package com.sellalia.futures.trade.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 期货查询结果中的一行记录
 */
public class FuturesRecord {

    public boolean selected = false;

    public String code;

    public List<String> values = new ArrayList<>();

}
