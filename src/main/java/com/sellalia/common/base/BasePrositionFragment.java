/*
 * Declares the list state its subclasses share: LoginInfo rows, column ids and linked scroll
 * views, leaving onScrolled to the subclasses.
 */
package com.sellalia.common.base;

import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.view.LinkageHScrollView;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePrositionFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {

    protected List<LoginInfo> rows = new ArrayList<>();
    protected List<Integer> columnIds = new ArrayList<>();
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

}
