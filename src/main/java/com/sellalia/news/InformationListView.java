/*
 * Receives the category list parsed from a categories reply.
 */
package com.sellalia.news;

import com.sellalia.common.bean.TextBean;

import java.util.List;

/**
 * 资讯
 */

public interface InformationListView {

    void showCategories(List<TextBean> categories);
}
