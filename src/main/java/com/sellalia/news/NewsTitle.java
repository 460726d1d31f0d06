/*
 * Holds one row of a titles reply; fields 21, 22 and 23 fill date, code and title.
 */
package com.sellalia.news;

/**
 * 资讯标题，公告列表、详情页的标题
 */
public class NewsTitle {

    public String date;
    public String title;
    public String code;

}
