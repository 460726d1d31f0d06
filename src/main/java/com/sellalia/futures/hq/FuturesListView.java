/*
 * Callbacks the presenter uses to hand title, sort-button and bottom-bar items and a loading state
 * to the screen; QLFuturesMainActivity implements them.
 */
package com.sellalia.futures.hq;

import com.sellalia.stockmarket.StockItem;

import java.util.ArrayList;

public interface FuturesListView {

    /**
     * 标题栏
     */
    public void showTitles(ArrayList<StockItem> selectList);

    /**
     * 分组排序
     */
    public void showGroupButtons(ArrayList<StockItem> optionalList);

    /**
     * 底部标题
     */
    public void showBottomTitles(ArrayList<StockItem> mPushList);

    /**
     * 显示加载执行框
     */
    void showLoading();
}
