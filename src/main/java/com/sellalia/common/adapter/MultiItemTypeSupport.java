package com.sellalia.common.adapter;

/**
 * 在一个列表显示的时候可以有多种定义好的view
 */
public interface MultiItemTypeSupport<T> {
    /**
     * 获得每一项对应的布局文件id
     * @param position item在listview中的位置
     * @return 布局文件的id
     */
    int getLayoutId(int position, T t);

    /**
     * 获得布局类型总数
     * @return 可能的布局类型
     */
    int getTypeCount();

    /**
     * Returns the view type for this item; it must lie in the range 0 to getTypeCount() - 1.
     */
    int getItemViewType(int position, T t);

}
