/*
 * Hosts the futures quote screen: a title tab strip, a header row of sort buttons, a list whose
 * rows share one horizontal scroll, and a bottom tab strip. initView builds the views and the
 * presenter, and initLogic starts the presenter, which calls back through FuturesListView to fill
 * the strips and the header. Quote replies reach processMessage through the handler, which passes
 * the records to the list adapter along with the presenter's push ids. Scrolling near the end of
 * the list asks the presenter for a larger page.
 */
package com.sellalia.futures.hq;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.stockmarket.StockItem;
import com.sellalia.stockmarket.StockMarketActivity;
import com.sellalia.stockmarket.StockSubtitleAdapter;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class QLFuturesMainActivity extends BaseActivity implements FuturesListView  {

    public final static String TAG = QLFuturesMainActivity.class.getSimpleName();

    public int requestCode = 1001;

    private TextView backButton;
    private TextView titleView;
    private RecyclerView titleRecycler;
    private LinearLayoutManager titleLayoutManager;
    private RecyclerView bottomRecycler;
    private LinearLayoutManager bottomLayoutManager;

    private LinearLayout groupLayout;
    private TextView nameView;
    private ListView listView;

    private HScrollViewZx scrollView;
    private ImageView searchButton;

    private StockSubtitleAdapter titleAdapter;

    private FuturesListAdapter listAdapter;
    private StockSubtitleAdapter bottomAdapter;

    //滑动与事件的处理主要用到这个集合
    protected List<HScrollViewZx> hscrollViews = new ArrayList<>();

    private FuturesHqPresenter presenter;

    private boolean isLoading = false;

    /**
     * Last values reported by onScroll, read when scrolling stops to decide on loadMore.
     */
    private int firstVisible;
    private int visibleCount;
    private int totalCount;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // on top again: the pushes of its requests come to it again
        app.mHqNet.setHandler(handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the quote link outlives the screen: the next screen's replies must not reach this one
        app.mHqNet.setHandler(null);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.info(TAG, "what:" + msg.what + " arg1:" +msg.arg1);
        // Messages 100 and 101 are handled the same way, with 101 only logging extra; the loading
        // dialog is dismissed for either, even when the message carries no list.
        switch (msg.what) {
            case 100:
            case 101:
                if (msg.what == 101) {
                    Logger.info(TAG, "handleMessage--->MSG_PUSH_DATA");
                }
                // 17 equals the 0x11 the presenter passes to sendRankRequest; only a
                // SelectionState payload is applied.
                if (msg.arg1 == 17 && msg.obj instanceof SelectionState) {
                    updateList(((SelectionState)msg.obj).items, presenter.getPushIds());
                }
                dismissLoading();
                break;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_futuresmain_layout);
    }

    @Override
    protected void initView() {

        titleView =  (TextView) findViewById(R.id.tv_title);
        titleView.setText("期货行情");

        backButton = (TextView) findViewById(R.id.tv_back);

        //标题栏
        titleRecycler = (RecyclerView)findViewById(R.id.first_subtitle);
        titleLayoutManager = new LinearLayoutManager(this);
        titleLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        titleRecycler.setHasFixedSize(true);
        titleRecycler.setLayoutManager(titleLayoutManager);
        titleAdapter = new StockSubtitleAdapter(this, screenWidth-30);
        titleRecycler.setAdapter(titleAdapter);

        //底部栏
        bottomRecycler = (RecyclerView)findViewById(R.id.bottom_title);
        bottomLayoutManager = new LinearLayoutManager(this);
        bottomLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bottomRecycler.setHasFixedSize(true);
        bottomRecycler.setLayoutManager(bottomLayoutManager);
        bottomAdapter = new StockSubtitleAdapter(this, screenWidth-30, 1);
        bottomRecycler.setAdapter(bottomAdapter);

        groupLayout = (LinearLayout) findViewById(R.id.ll_group);
        nameView = (TextView) findViewById(R.id.tv_name);
        nameView.setTextColor(getResources().getColor(R.color.ql_text_main));
        nameView.setText("名称");
        listView = (ListView) findViewById(R.id.lv_zx);
        scrollView = (HScrollViewZx) findViewById(R.id.hsvc);
        addScrollView(scrollView);
        searchButton = (ImageView) findViewById(R.id.search_btn);

        // The presenter gets this activity as its view and the handler its replies go to;
        // presenter.start later calls showTitles and showGroupButtons, which need the adapters and
        // groupLayout set up in this method.
        presenter = new FuturesHqPresenter(this, context, app, handler);
        // Passing screenWidth as the column width gives row cells a fifth of the screen, the same
        // width showGroupButtons gives the header buttons.
        listAdapter = new FuturesListAdapter(this, screenWidth, this);

        listView.setAdapter(listAdapter);

        listView.setOverScrollMode(View.OVER_SCROLL_NEVER); //去掉拉到头部的水波纹
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops, more rows are loaded when the last visible row is within 5
                // of the end: first 10, visible 8, total 20 gives 23 ≥ 20 and loads, while with 40
                // rows it does not.
                if (SCROLL_STATE_IDLE == scrollState)
                    if (firstVisible + visibleCount + 5 >= totalCount) { // 下拉到最后一行了
                        presenter.loadMore();
                    }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // These only record positions, because onScroll fires many times during one
                // scroll; the decision waits for the idle state.
                visibleCount = visibleItemCount;
                firstVisible = firstVisibleItem ;
                totalCount = totalItemCount;

                Logger.debug(TAG, "onScroll--->firstVisibleItem = " + firstVisibleItem
                        + ", visibleItemCount = " + visibleItemCount
                        + ", totalItemCount = " + totalItemCount
                        + ", mCount = " + listAdapter.getCount());
            }
        });
    }

    @Override
    protected void initLogic() {
        presenter.start();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleAdapter.setOnItemClickListener(new StockMarketActivity.ItemClickListener() {
            @Override
            public void onItemClick(View view, Object object) {
                presenter.onTitleClick(view, object);
            }
        });

        bottomAdapter.setOnItemClickListener(new StockMarketActivity.ItemClickListener() {
            @Override
            public void onItemClick(View view, Object object) {
                presenter.onBottomClick(view, object);
            }
        });

        // Tapping the name header clears every sort arrow and reloads unsorted.
        nameView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.resetSortArrows();
            }
        });
    }

    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // showGroupButtons stores each button's StockItem as its tag, and the presenter
            // matches on that item's type.
            StockItem target = (StockItem)v.getTag();
            presenter.onSortClick(target);
        }
    };

    public void updateList(List<StockInfo> infos, List<Integer> i){
        listAdapter.setData(infos, i);
    }

    @Override
    public void showTitles(ArrayList<StockItem> selectList) {
        titleAdapter.setItems(selectList);
        titleAdapter.notifyDataSetChanged();
    }

    @Override
    public void showBottomTitles(ArrayList<StockItem> pushList) {
        bottomAdapter.setItems(pushList);
        bottomAdapter.notifyDataSetChanged();
    }

    @Override
    public void showGroupButtons(ArrayList<StockItem> optionalList) {
        // The header is rebuilt on every call, skipping items 0 and 1 as the adapter's row cells
        // do, so arrows always follow the presenter's latest list and the selected column is drawn
        // red.
        groupLayout.removeAllViews();

        //动态按钮
        for (int i=2;i<optionalList.size();i++) {
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams tp =  new LinearLayout.LayoutParams(screenWidth/5,  ViewGroup.LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(tp);
            tv.setGravity(Gravity.CENTER);
            tv.setText(optionalList.get(i).getName());
            tv.setTag(optionalList.get(i));
            tv.setOnClickListener(sortClickListener);
            if (optionalList.get(i).getSelected() == 0) tv.setTextColor(getResources().getColor(R.color.ql_text_main));
            else tv.setTextColor(Color.RED);
            groupLayout.addView(tv);
        }
    }

    @Override
    public void showLoading() {
        showLoading("正在加载中");
    }

    /**
     * 存入滑动项：为了调节所有滑动条
     */
    public void addScrollView(HScrollViewZx scrollView) {
        // Each registered view, the header here and one per inflated row, is handed the same list,
        // so every scroller sees all the others.
        hscrollViews.add(scrollView);
        scrollView.setViews(hscrollViews);
    }
}
