/*
 * Shows news grouped into category tabs. initLogic asks the presenter for the categories under
 * parent id 12. showCategories builds one radio tab per category and requests the first page for
 * that category. appendNews adds each returned page to newsList. Switching tabs clears the list
 * and restarts paging, pulling up at the end requests another page, and tapping a row opens
 * ExplainActivity with that item's link. The presenter is registered in initLogic and unregistered
 * in onDestroy.
 */
package com.sellalia.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.RectBean;
import com.sellalia.common.bean.TextBean;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshListView;
import com.sellalia.main.activity.ExplainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯列表
 */

public class InformationActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, InformationListView, InformationMoreView {

    private RadioGroup tabGroup;
    private TextView titleView;
    private PullToRefreshListView listView;
    /**
     * Stays -1 until initTabs sets it. It then holds the checked button id, which equals the
     * category index because initTabs uses each index as the button id.
     */
    private int selectedTab = -1;

    private TypedListAdapter<TextBean> adapter = null;
    private NewsPresenter<InformationActivity> presenter = null;
    private List<TextBean> categories;

    /**
     * Sent as RectBean.right. It starts at 1 and goes back to 1 on every tab change.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Holds every page loaded for the current tab; after each page the adapter is refilled from
     * this list.
     */
    private List<TextBean> newsList = new ArrayList<>();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_information);
    }

    @Override
    protected void initView() {

        tabGroup = (RadioGroup) findViewById(R.id.rg_tab);
        titleView = (TextView) findViewById(R.id.tv_title);
        listView = (PullToRefreshListView) findViewById(R.id.ptrlv_information);
        titleView.setText("资讯");

        initPullUp();
    }

    /**
     * Configures the pull-up footer; only pulling from the end is
     * enabled, so there is no pull-down refresh.
     */
    private void initPullUp() {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        LoadingLayout footLayout = listView.getLoadingLayoutProxy(false, true);
        footLayout.setPullLabel("上拉加载");
        footLayout.setRefreshingLabel("好嘞! 正在加载...");
        footLayout.setReleaseLabel("松开加载");
        footLayout.setLoadingDrawable(null);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.unregister();
        }
    }

    @Override
    protected void initLogic() {
        // Must run before any request, because requests and their replies go through this
        // presenter. Replies arrive later in showCategories and appendNews.
        presenter = new NewsPresenter<>(this);
        presenter.register();

        adapter = new TypedListAdapter<TextBean>(this, R.layout.ql_item_listview_news_title) {
            @Override
            protected void bindViewHolder(AdapterViewHolder cache, TextBean data) {
                cache.setText(R.id.tv_label, data.content);
                cache.setText(R.id.tv_date, data.extra);
            }
        };
        listView.setAdapter(adapter);
        // Only categories are requested here; the first news page is requested in initTabs after
        // they arrive.
        presenter.requestById(12);
    }

    @Override
    protected void initListeners() {

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InformationActivity.this.finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are read from newsList, not from the adapter, and the list position is one
                // past the newsList index, so position 1 opens the first item.
                TextBean item = newsList.get(position - 1);
                Intent intent = new Intent(InformationActivity.this, ExplainActivity.class);
                intent.putExtra("title", "券商资讯");
                intent.putExtra("url", item.link);
                startActivity(intent);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                RectBean bean = new RectBean();
                bean.left = 12;
                // Needs showCategories to have run first, since selectedTab is -1 until then and
                // is used as an index into categories.
                bean.top = categories.get(selectedTab).id;
                // Advances by pageSize rather than by one. From 1, the following pulls send 11,
                // then 21, and so on.
                pageIndex += pageSize;
                bean.right = pageIndex;
                bean.bottom = pageSize;
                presenter.requestNewsList(bean);
            }
        });
    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * Also fires for the programmatic check in initTabs, once the listener has been set.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checking the tab that is already shown does nothing, so its list and paging position are
        // kept.
        if (selectedTab == checkedId) {
            return;
        }
        // The new tab starts from an empty list, so rows from the old tab are not appended to.
        newsList.clear();
        // 重置页号
        pageIndex = 1;
        selectedTab = checkedId;
        // Turns pull-up back on, since appendNews may have disabled it after a short page on the
        // previous tab.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        RectBean contactBean = new RectBean();
        contactBean.left = 12;
        // checkedId can be used directly as a categories index because initTabs gives each button
        // its index as id.
        contactBean.top = categories.get(selectedTab).id;
        contactBean.right = pageIndex;
        contactBean.bottom = pageSize;
        presenter.requestNewsList(contactBean);
    }

    private void initTabs() {
        if (categories != null && categories.size() > 0) {
            tabGroup.removeAllViews();
            int size = categories.size();
            for (int i = 0; i < size; i++) {
                RadioButton iBtn = new RadioButton(context);
                iBtn.setId(i);
                iBtn.setButtonDrawable(android.R.color.transparent);
                iBtn.setGravity(Gravity.CENTER);
                iBtn.setText(categories.get(i).title);
                iBtn.setTextColor(getResources()
                        .getColor(R.color.exercise_btn_text_selector));// 文字颜色
                iBtn.setBackgroundResource(R.drawable.exercise_btn_bg);
                iBtn.setTextSize(16f);
                iBtn.setPadding(20, 20, 20, 20);
                // Splits screenWidth evenly across the tabs; for example, 4 categories on a
                // 1080-pixel screen gives each tab 270.
                tabGroup.addView(iBtn, screenWidth / size, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The first tab is checked before the listener is attached, so no change event fires
            // and selectedTab is set here directly.
            View firstChild = tabGroup.getChildAt(0);
            if (firstChild instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) firstChild;
                radioButton.setChecked(true);
            }

            selectedTab = 0;
            tabGroup.setOnCheckedChangeListener(this);
            // This request stands in for the one onCheckedChanged would have made for tab 0. It
            // uses the same field layout: left 12, top the category id, right the page index,
            // bottom the page size.
            RectBean contactBean = new RectBean();
            contactBean.left = 12;
            contactBean.top = categories.get(0).id;
            contactBean.right = pageIndex;
            contactBean.bottom = pageSize;
            presenter.requestNewsList(contactBean);
        }
    }

    @Override
    public void showCategories(List<TextBean> categories) {
        this.categories = categories;
        initTabs();
    }

    @Override
    public void appendNews(List<TextBean> news) {
        // Ends the footer's loading state before deciding whether more pages may follow.
        listView.onRefreshComplete();
        // A page shorter than pageSize is treated as the last one. With pageSize 10, a page of 7
        // items turns pull-up off until the tab changes.
        if (news.size() < pageSize) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        newsList.addAll(news);
        // Passes the whole accumulated list, so earlier pages stay visible below the new rows.
        adapter.replaceItems(newsList);
    }
}
