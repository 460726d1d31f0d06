/*
 * Gives query fragments a list of QueryRow rows and an ordered list of column ids to fill.
 */
package com.sellalia.common.base;

import com.sellalia.common.bean.QueryRow;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQueryFragment extends BaseFragment {
    private static final String TAG = "BaseQueryFragment";
    protected List<QueryRow> rows = new ArrayList<>();
    protected List<Integer> columnIds = new ArrayList<>();
}
