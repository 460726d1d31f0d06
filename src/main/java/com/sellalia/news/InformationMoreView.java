/*
 * Receives each page of news items for the selected category.
 */
package com.sellalia.news;

import com.sellalia.common.bean.TextBean;

import java.util.List;

/**
 * 信息动态加载更多
 */

public interface InformationMoreView {

    void appendNews(List<TextBean> news);
}
