package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合策略应答: count 为请求号 (页号), items 为各行.
 */
public class CdList {
    public int count;
    /**
     * Starts empty rather than null, so callers can add to it or iterate over it straight away.
     */
    public List<CdItem> items = new ArrayList<>();
}
