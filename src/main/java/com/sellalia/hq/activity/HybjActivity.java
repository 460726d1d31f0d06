/*
 * Lists option contracts filtered by an underlying and four filter values, under a header of
 * user-configured sortable columns. initLogic builds one header cell per code from
 * app.spUtils.getHybjFields. It then either replays a filter saved in preferences through
 * requestWithTitle, or uses requestWithMenuIndex, which takes the first menu entry once the menu
 * has loaded off the main thread. Both paths build a new OptionQueryBean in quoteRequest, show the
 * filter as a '+'-joined summary, and send it with sortCodes through app.mHqNet; replies reach
 * processMessage, which passes the items to the adapter. A filter returned by HybjFilterActivity
 * arrives in onActivityResult, and header clicks resend quoteRequest with a new sortCategory.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.HybjContractAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OptionQueryBean;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.view.HScrollViewContract;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.DrawableUtils;
import com.sellalia.utils.FilterNames;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SortTypeMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：合约报价
 *
 */

public class HybjActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = HybjActivity.class.getSimpleName();
    private TextView tvTitle;
    private ListView lvHybj;
    private TextView tvBack;
    private TextView conditionText;
    private HScrollViewContract hscrollView;
    private LinearLayout llGroup;
    private TextView tvName;
    private HybjContractAdapter hybjAdapter;
    private ImageView filterButton;
    private ImageView refreshButton;

    /**
     * Holds the sort code of the last clicked column, not its position.
     */
    private int lastSortIndex = -1;//上一次点击的排序
    private TextView lastSortView;
    private View lastSortRow;
    /**
     * The current underlying: read from saved JSON, taken from the loaded menu, or returned by the
     * filter screen.
     */
    private UnderlyingItem filterTitle;
    /**
     * Rebuilt by each filter request; header clicks change only its sortCategory. Under
     * requestWithMenuIndex its market and code stay unset until the menu has loaded.
     */
    private OptionQueryBean quoteRequest;
    /**
     * Read from preferences; the same list object fixes the header order, is given to the adapter,
     * and is sent with each list request.
     */
    private List<Integer> sortCodes;
    protected List<HScrollViewContract> scrollViews = new ArrayList<HScrollViewContract>();
    public HorizontalScrollView activeScrollView;
    /**
     * All four start at -1. When they are read from preferences or a result intent, a missing
     * value falls back to -1, except filterHyd, which falls back to 0.
     */
    private int  filterDirection = -1;
    private int  filterDate = -1;
    private int  filterXsd  = -1;
    private int  filterHyd  = -1;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_hybj);
    }

    @Override
    protected void initView() {
        tvBack = (TextView) findViewById(R.id.tv_back);
        lvHybj = (ListView) findViewById(R.id.lv_hybj);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        conditionText = (TextView) findViewById(R.id.tv_showSx);

        hscrollView = (HScrollViewContract) findViewById(R.id.hsvc);
        llGroup = (LinearLayout) findViewById(R.id.ll_group);
        tvName = (TextView) findViewById(R.id.tv_name);
        filterButton = (ImageView) findViewById(R.id.iv_sx);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
    }

    @Override
    protected void initLogic() {
        scrollViews.add(hscrollView);
        tvTitle.setText("合约筛选");

        refreshButton.setImageResource(R.mipmap.qqbd_search);
        tvName.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        tvName.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

        sortCodes = app.spUtils.getHybjFields();
        for(int i = 0;i<sortCodes.size();i++){
            int index = sortCodes.get(i);
            LinearLayout ll = new LinearLayout(context);
            // Each cell is a fifth of the screen wide and as tall as its parent, so more than five
            // columns overflow into the horizontal scroll view.
            ll.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, -1));
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

            TextView tvTitle = new TextView(context);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setText(SortTypeMapper.getColumnName(index));
            tvTitle.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
            // One listener per column, so each column keeps its own ascending toggle.
            HybjSortListener sortListener = new HybjSortListener(index, tvTitle);
            ll.setOnClickListener(sortListener);
            ll.addView(tvTitle);

            llGroup.addView(ll);
        }

        // Built with the same screenWidth and sortCodes so the row cells line up under the header.
        hybjAdapter = new HybjContractAdapter(this,screenWidth,sortCodes);
        lvHybj.setAdapter(hybjAdapter);
        lvHybj.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // When the is_save_hysx flag is set, the filter is rebuilt from the hybj_* preference
        // keys, with the underlying parsed by Gson from JSON, and sent directly without waiting
        // for the menu.
        if (app.spUtils.getBoolean("is_save_hysx")) {
            String json = app.spUtils.getString("hybj_title");
            filterTitle = new Gson().fromJson(json, UnderlyingItem.class);
            filterDirection = app.spUtils.getInt("hybj_type", -1);
            filterDate = app.spUtils.getInt("hybj_date", -1);
            filterXsd = app.spUtils.getInt("hybj_xsd", -1);
            filterHyd = app.spUtils.getInt("hybj_hyd", 0);
            requestWithTitle(filterTitle, filterDirection, filterDate, filterXsd,filterHyd);
        } else {
            // Without a saved filter: the first menu entry, no direction, date or xsd filter (-1),
            // and activity 0.
            requestWithMenuIndex(0, -1, -1, -1, 0);
        }
    }

    @Override
    protected void initLayout(){

    }

    /**
     * The filter ints are cast to byte, so -1 is sent as the byte -1. The starting sort is
     * SortTypeMapper.getSortType(188, true) with filterFlag 1, startPosition 0 and requestCount
     * -1. market and code are filled in only in onMenuLoaded.
     */
    private void requestWithMenuIndex(final int index, final int direction, final int date, final int xsd,final int hyd) {
        Logger.debug(TAG, "direction:" + direction + " date:" + date + " xsd:" + xsd + " hyd:" + hyd);
        app.mStockInfos.clear();
        quoteRequest = new OptionQueryBean();
        quoteRequest.direction = (byte) direction;
        quoteRequest.expiryDate = (byte) date;
        quoteRequest.volatility = (byte) xsd;
        quoteRequest.activity = (byte) hyd;
        quoteRequest.sortCategory = (byte) SortTypeMapper.getSortType(188, true);
        quoteRequest.filterFlag = 1;
        quoteRequest.startPosition = 0;
        quoteRequest.requestCount = -1;
        // loadMenu runs on a background thread and onMenuLoaded runs on the main thread, which is
        // needed because it sets conditionText.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                return loadMenu(voids);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onMenuLoaded(success);
            }

            // waits until the menu is available, either in memory or in saved preferences
            protected Boolean loadMenu(Void... voids) {
                // Returns true at once when app.mTMenu has items and the entry at index has a
                // non-empty name. Otherwise it parses the txbj_menu preference on each pass and
                // repeats while that gives null or no items. A parsed menu with items replaces
                // app.mTMenu and is accepted without checking the name at index. Any exception,
                // for example a null menu or an index beyond the items, returns false.
                try {
                    StockList menu;
                    do {
                        if (app.mTMenu.items.size() > 0 && !TextUtils.isEmpty(app.mTMenu.items.get(index).name)) {
                            return true;
                        }
                        menu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
                    } while (menu == null || menu.items.size() <= 0);
                    app.mTMenu = menu;
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            protected void onMenuLoaded(Boolean success) {
                // On false nothing is shown or sent, so quoteRequest keeps an empty code and
                // header clicks stay ignored.
                if (success) {
                    filterTitle = app.mTMenu.items.get(index);
                    quoteRequest.market = filterTitle.market;
                    quoteRequest.code = filterTitle.code;

                    String title = filterTitle.name;
                    String option = FilterNames.getOptionTypeName(direction);
                    String expiry = FilterNames.getExpiryName(date);
                    String moneyness = FilterNames.getMoneynessName(xsd);
                    String activity = FilterNames.getActivityName(hyd);

                    // The summary joins the underlying's name with the four FilterNames labels, in
                    // the order direction, date, xsd, hyd.
                    conditionText.setText(title + "+" + option + "+" + expiry + "+" + moneyness + "+" + activity);
                    app.mHqNet.setHandler(handler);
                    QuoteRequests.sendListRequest(app.mHqNet,quoteRequest,sortCodes);
                }

            }
        }.execute();
    }

    /**
     * Same as requestWithMenuIndex, but synchronous and with the underlying given directly; title
     * must not be null because its toString is called first.
     */
    private void requestWithTitle(final UnderlyingItem title, final int direction, final int date, final int xsd,final int hyd) {
        Logger.debug(TAG, title.toString());
        Logger.debug(TAG, "direction:" + direction + " date:" + date + " xsd:" + xsd + " hyd:" + hyd);
        // Cleared before each new query, as requestWithMenuIndex also does.
        app.mStockInfos.clear();

        quoteRequest = new OptionQueryBean();
        quoteRequest.direction = (byte) direction;
        quoteRequest.expiryDate = (byte) date;
        quoteRequest.volatility = (byte) xsd;
        quoteRequest.activity = (byte) hyd;
        quoteRequest.sortCategory = (byte) SortTypeMapper.getSortType(188, true);
        quoteRequest.filterFlag = 1;
        quoteRequest.startPosition = 0;
        quoteRequest.requestCount = -1;

        quoteRequest.market = title.market;
        quoteRequest.code = title.code;

        String option = FilterNames.getOptionTypeName(direction);
        String expiry = FilterNames.getExpiryName(date);
        String moneyness = FilterNames.getMoneynessName(xsd);
        String activity = FilterNames.getActivityName(hyd);

        conditionText.setText(title.name + "+" + option + "+" + expiry + "+" + moneyness + "+" + activity);
        // The handler is set before sending so the reply reaches this activity's processMessage.
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendListRequest(app.mHqNet,quoteRequest,sortCodes);
    }

    protected void initListeners() {
        tvBack.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {
        // Messages with what 100 and what 101 are handled the same way. For arg1 28 the loading
        // indicator is dismissed even when the payload is not a SelectionState; otherwise the
        // items are passed to the adapter together with the market of the current quoteRequest.
        // Any other message is ignored.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 28:
                        dismissLoading();
                        if(msg.obj instanceof SelectionState){
                            SelectionState ss = (SelectionState) msg.obj;
                            hybjAdapter.setContracts(ss.items,quoteRequest.market);
                        }
                        break;
                }
                break;
            case 101:
                switch (msg.arg1) {
                    case 28:
                        dismissLoading();
                        if(msg.obj instanceof SelectionState){
                            SelectionState ss = (SelectionState) msg.obj;
                            hybjAdapter.setContracts(ss.items,quoteRequest.market);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Quick repeated taps are dropped for all three buttons.
        if (NumberFormatUtils.isDoubleClick()) return;
        int i = v.getId();
        if (i == R.id.tv_back) {
            finish();
        } else if (i == R.id.iv_sx) {
            Intent intent = new Intent(HybjActivity.this, HybjFilterActivity.class);
            // onActivityResult does not check this request code; it reacts to any RESULT_OK
            // result.
            startActivityForResult(intent, 0x0b);
        } else if (i == R.id.iv_refresh) {
            // refreshButton, given the qqbd_search image in initLogic, opens SearchActivity.
            Intent intent = new Intent(HybjActivity.this, SearchActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult()");
        if (resultCode == RESULT_OK) {
            // The result uses the same hybj_* keys as the saved preferences, and hyd again falls
            // back to 0.
            this.filterTitle = (UnderlyingItem) data.getSerializableExtra("hybj_title");
            this.filterDirection = data.getIntExtra("hybj_type", -1);
            this.filterDate = data.getIntExtra("hybj_date", -1);
            this.filterXsd = data.getIntExtra("hybj_xsd", -1);
            this.filterHyd = data.getIntExtra("hybj_hyd", 0);
            requestWithTitle(filterTitle, filterDirection, filterDate, filterXsd,filterHyd);
        }
    }

    /**
     * The sort state of one header column. ascending starts true and is flipped before sending, so
     * the first click sorts descending with the down arrow and the next click sorts ascending.
     */
    private class HybjSortListener implements View.OnClickListener {
        private int sortCode;
        private TextView sortLabel;
        private boolean ascending = true;//升序

        public HybjSortListener(int code, TextView sortLabel) {
            sortCode = code;
            this.sortLabel = sortLabel;
        }

        @Override
        public void onClick(View view) {//进行切换
            // Clicks are ignored until quoteRequest has a code, for example while
            // requestWithMenuIndex is still waiting for the menu.
            if (TextUtils.isEmpty(quoteRequest.code))
                return;
            view.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));
            // The previous column's arrow and background are reset only when a different column
            // was clicked before.
            if (lastSortIndex != -1 && lastSortIndex != sortCode) {
                if(lastSortView != null){
                    lastSortView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                if(lastSortRow !=null){
                    lastSortRow.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
                }
            }
            if (ascending) {
                ascending = false;
                DrawableUtils.setCompoundDrawables(context,sortLabel,0,0,R.mipmap.sort_down,0);
            } else {
                ascending = true;
                DrawableUtils.setCompoundDrawables(context,sortLabel,0,0,R.mipmap.sort_up,0);
            }
            // Only the sort changes; the underlying, the filters, startPosition and requestCount
            // are resent as they were.
            quoteRequest.sortCategory = (byte) SortTypeMapper.getSortType(sortCode, ascending);
            app.mHqNet.setHandler(handler);
            QuoteRequests.sendListRequest(app.mHqNet,quoteRequest,sortCodes);

            // Recorded after the send so the next click can tell whether it hits the same column.
            lastSortIndex = sortCode;
            lastSortView = sortLabel;
            lastSortRow = view;
        }
    }

    /**
     * A new row view is matched to the offset of the last registered view; for instance, an offset
     * of 300 is applied to the new row on a later UI pass through lvHybj.post, and an offset of 0
     * needs no move.
     */
    public void addScrollView(final HScrollViewContract scrollView) {
        if (!scrollViews.isEmpty()) {
            int size = scrollViews.size();
            final int scrollX = scrollViews.get(size - 1).getScrollX();
            if (scrollX != 0) {
                lvHybj.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        scrollViews.add(scrollView);
    }

    /**
     * Animates every registered view except activeScrollView to the given offset.
     */
    public void syncScroll(int scrollX, int oldX, int scrollY, int oldY) {
        for (HScrollViewContract scrollView : scrollViews) {
            if (activeScrollView != scrollView) {
                scrollView.smoothScrollTo(scrollX, scrollY);
            }
        }
    }
}
