/*
 * View contract for titles. The presenter pulls the query from buildQuery, where a null result
 * cancels the request, and pushes the results into showTitles.
 */
package com.sellalia.news;

import java.util.List;

/**
 * MVP中的View，用于显示资讯列表。
 */
public interface NewsTitlesView {

    void showTitles(List<NewsTitle> titles);

    NewsQuery buildQuery();
}
