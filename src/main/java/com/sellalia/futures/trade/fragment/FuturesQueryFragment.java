/*
 * Lists futures query results for a single query type, using views and an adapter from
 * FuturesBaseQueryFragment, fed by PositionQueryPresenter through PositionQueryView. newInstance
 * stores the type in the fragment arguments, and getQueryType reads it back. initData creates the
 * presenter and calls refresh. While the fragment is visible, onResume and onHiddenChanged
 * register the presenter and call dispatchQuery, and pausing or hiding unregisters it. The
 * presenter answers with showPositionDetail for the header and showPositions for the rows.
 */
package com.sellalia.futures.trade.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.futures.trade.bean.FuturesRecord;
import com.sellalia.futures.trade.presenter.PositionQueryPresenter;
import com.sellalia.futures.trade.request.OrderQueryRequest;
import com.sellalia.futures.trade.view.PositionQueryView;

import java.util.ArrayList;
import java.util.List;

/**
 * 期货交易--查询
 */
public class FuturesQueryFragment extends FuturesBaseQueryFragment implements PositionQueryView {
    private PositionQueryPresenter presenter = null;

    /**
     * getQueryType depends on the Bundle set here; a fragment built another way has no arguments
     * to read.
     */
    public static FuturesQueryFragment newInstance(int queryType) {
        FuturesQueryFragment fragment = new FuturesQueryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("query_type", queryType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();

        presenter = new PositionQueryPresenter(this);
        presenter.refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // By the time onHiddenChanged runs, isHidden already reports the new state, so this
        // matches the hidden parameter.
        if (!isHidden()) {
            presenter.register();
            presenter.dispatchQuery();
        } else {
            presenter.unregister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            presenter.register();
            presenter.dispatchQuery();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register calls in onResume and onHiddenChanged.
        presenter.unregister();
    }

    @Override
    public int getQueryType() {
        return getArguments().getInt("query_type");
    }

    @Override
    public void bindItem(AdapterViewHolder holder, FuturesRecord item) {

    }

    @Override
    public void showError(String msg) {

    }

    @Override
    public OrderQueryRequest getPositionInfo() {
        // Each call returns a new, unfilled OrderQueryRequest.
        return new OrderQueryRequest();
    }

    @Override
    public void hideLoading() {
        listView.setVisibility(View.VISIBLE);
        bufferLayout.setVisibility(View.GONE);
    }

    @Override
    public void showPositionDetail(String title, List<String> fileds) {
        nameText.setText(title);
        nameText.setTextColor(getResources().getColor(R.color.ql_text_main));

        for (String item : fileds) {
            TextView textView = new TextView(context);
            // Each label is one fifth of screenWidth wide and fills the row's height; with
            // screenWidth 1080, each is 216, so five labels span the row and any more run past it.
            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(item);
            textView.setTextColor(getResources().getColor(R.color.ql_text_main));
            // The single-argument setTextSize takes sp units.
            textView.setTextSize(14);

            // Labels are appended, so a second call adds a second set after the first.
            groupLayout.addView(textView);
        }
    }

    @Override
    public void showPositions(List<FuturesRecord> futuresRecordList) {
        // An empty or null result clears the rows already shown.
        if (futuresRecordList == null) futuresRecordList = new ArrayList<FuturesRecord>();

        // replaceItems always receives a non-null list here.
        adapter.replaceItems(futuresRecordList);
    }
}
