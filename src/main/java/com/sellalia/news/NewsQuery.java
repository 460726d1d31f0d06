/*
 * Holds the parameters that NewsTitlesActivity.buildQuery fills for a titles request. startPos is
 * never set there, so it stays 0.
 */
package com.sellalia.news;

/**
 * 资讯列表的查询参数
 */
public class NewsQuery {

    public int market;
    public String stockCode;
    public int startPos;

    public int pageSize;
}
