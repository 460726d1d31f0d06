package com.sellalia.common.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull to refresh around a ListView. The list gets one empty header row, so item positions
 * reported to an OnItemClickListener are one more than the adapter positions.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        // The empty header is not selectable, so clicks on it are ignored. It shifts every list
        // position up by one against the adapter.
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        View first = listView.getChildAt(0);
        // An empty list counts as ready. Otherwise the first row must be at position 0, with its
        // top not above the top padding.
        return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        int count = listView.getCount();
        View last = listView.getChildAt(listView.getChildCount() - 1);
        // getCount includes the header row. An empty list counts as ready; otherwise the last row
        // must be shown with its bottom within the bottom padding.
        return last == null || (listView.getLastVisiblePosition() >= count - 1
                && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom());
    }
}
