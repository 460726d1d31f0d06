package com.sellalia.common.bean;

/**
 * Announcement; string fields default to empty rather than null.
 */
public class TextBean {

    public String title = ""; // 公告标题
    public String content = ""; // 公告正文
    public String link = ""; // 公告链接
    public String extra = ""; // 扩展信息
    public int    level; // 公告重要性
    public int    id; // 公告批号
}
