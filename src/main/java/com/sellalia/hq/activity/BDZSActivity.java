/*
 * Shows a ranked quote list under a row of nine sortable column headers, and keeps the horizontal
 * scrolling of the header and list rows in step. initLogic builds one clickable header cell per
 * code in sortCodes, gives the adapter the same codes, and calls requestVolatility, which onResume
 * also calls; each call builds a new ProtocolHeader and sends it through app.mHqNet with this
 * activity's handler. Replies arrive in processMessage, which hands the SelectionState items to
 * the adapter. A header click changes only the flag of plateRequest and resends it. Scroll views
 * register through addScrollView, and syncScroll moves every one except activeScrollView to the
 * same offset.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.BdzsListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.ProtocolHeader;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.view.HScrollViewBDZS;
import com.sellalia.utils.DrawableUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SortTypeMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：波动指数
 *
 */
public class BDZSActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BDZSActivity.class.getSimpleName();
    /**
     * Scroll view holding the header cells; initLogic registers it first in scrollViews so
     * syncScroll moves it together with the list rows added later.
     */
    HScrollViewBDZS hscrollView;
    LinearLayout llGroup;
    TextView tvBack;
    TextView tvTitle;
    TextView tvName;
    ListView lvBdzs;
    BdzsListAdapter adapter;

    /**
     * The same list object fixes the header order, is given to the adapter, and is sent with every
     * rank request, so these stay aligned column for column.
     */
    private List<Integer> sortCodes;
    /**
     * Holds the sort code of the last clicked column, not its position in sortCodes.
     */
    private int selectedIndex = -1;//上一次点击的排序
    /**
     * The label whose arrow, and the cell whose background, are reset when a different column is
     * clicked next.
     */
    private TextView lastSortView;
    private View lastSortRow;

    /**
     * Built by requestVolatility; stays null while app.mHqNet is null, and a header click then does
     * nothing.
     */
    private ProtocolHeader plateRequest;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_bdzs);
    }

    @Override
    protected void initView() {
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvName = (TextView) findViewById(R.id.tv_name);

        hscrollView = (HScrollViewBDZS) findViewById(R.id.hsvc);
        llGroup = (LinearLayout) findViewById(R.id.ll_group);
        lvBdzs = (ListView) findViewById(R.id.lv_bdzs);
    }

    protected void initLogic() {
        scrollViews.add(hscrollView);

        tvTitle.setText("波动指数");

        tvName.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        tvName.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

        // The order of these codes is the left-to-right header order; each header label comes from
        // SortTypeMapper.getColumnName for its code.
        sortCodes = new ArrayList<Integer>();
        sortCodes.add(5);
        sortCodes.add(23);
        sortCodes.add(17);
        sortCodes.add(6);
        sortCodes.add(24);
        sortCodes.add(2);
        sortCodes.add(3);
        sortCodes.add(4);
        sortCodes.add(1);

        for(int i = 0;i<sortCodes.size();i++){
            int index = sortCodes.get(i);
            LinearLayout ll = new LinearLayout(context);
            // Each cell is a fifth of the screen wide and as tall as its parent (-1 fills the
            // parent, -2 wraps content); with screenWidth 1080 each cell is 216 px and the nine
            // cells span 1944 px, wider than the screen.
            ll.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, -1));
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

            // This local shadows the tvTitle field, so the screen title set above is not touched
            // inside the loop.
            TextView tvTitle = new TextView(context);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setText(SortTypeMapper.getColumnName(index));
            tvTitle.setTextColor(getResources().getColor(R.color.text_keyboard));
            // One listener per column, so each column keeps its own ascending toggle.
            BdzsSortListener sortListener = new BdzsSortListener(index, tvTitle);
            ll.setOnClickListener(sortListener);
            ll.addView(tvTitle);

            llGroup.addView(ll);
        }

        // The adapter gets the same screenWidth and sortCodes so its row cells line up under the
        // header cells.
        adapter = new BdzsListAdapter(this,screenWidth,sortCodes,this);
        lvBdzs.setAdapter(adapter);
        lvBdzs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        requestVolatility();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resends the request each time the screen comes back to the foreground; this also
        // replaces plateRequest, so the flag from an earlier header click is not reused.
        requestVolatility();
    }

    @Override
    protected void initListeners() {
        tvBack.setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG,"what:"+msg.what +" arg1:"+msg.arg1);
        // Messages with what 100 and what 101 are handled the same way; only arg1 17 with a
        // SelectionState payload updates the list, and anything else is ignored.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 17://波动指数
                        if(msg.obj instanceof SelectionState){
                            SelectionState state = (SelectionState) msg.obj;
                            adapter.setData(state.items);
                        }
                        break;
                }
                break;
            case 101:
                switch (msg.arg1) {
                    case 17://波动指数
                        if(msg.obj instanceof SelectionState){
                            SelectionState state = (SelectionState) msg.obj;
                            adapter.setData(state.items);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_back){
            finish();
        }
    }

    /**
     * The sort state of one header column. Because ascending starts true and is flipped before
     * sending, the first click sorts descending with the down arrow and the second click sorts
     * ascending.
     */
    private class BdzsSortListener implements View.OnClickListener {
        private int sortCode;
        private TextView sortLabel;
        private boolean ascending = true;//升序

        public BdzsSortListener(int code, TextView sortLabel) {
            sortCode = code;
            this.sortLabel = sortLabel;
        }

        @Override
        public void onClick(View view) {//进行切换
            if (plateRequest == null)
                return;
            view.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));
            // The previous column's arrow and highlight are cleared only when a different column
            // was clicked before; clicking the same column again keeps its highlight and just
            // flips the arrow.
            if (selectedIndex != -1 && selectedIndex != sortCode) {
                if(lastSortView != null)
                    lastSortView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if(lastSortRow !=null)
                    lastSortRow.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
            }
            if (ascending) {
                ascending = false;
                DrawableUtils.setCompoundDrawables(context,sortLabel,0,0,R.mipmap.sort_down,0);
            } else {
                ascending = true;
                DrawableUtils.setCompoundDrawables(context,sortLabel,0,0,R.mipmap.sort_up,0);
            }
            // Only the flag changes here; type and version stay as requestVolatility set them.
            plateRequest.flag = (byte) SortTypeMapper.getSortType(sortCode, ascending);
            // The handler is set again before each send so the reply reaches this activity's
            // processMessage.
            app.mHqNet.setHandler(handler);
            QuoteRequests.sendRankRequest(app.mHqNet, plateRequest, sortCodes);

            // Recorded after the send so the next click can tell whether it hits the same column.
            selectedIndex = sortCode;
            lastSortView = sortLabel;
            lastSortRow = view;
        }
    }

    /**
     * The header scroll view comes first, followed by each row view passed to addScrollView.
     */
    protected List<HScrollViewBDZS> scrollViews = new ArrayList<HScrollViewBDZS>();
    /**
     * syncScroll skips the view held here while moving all the others.
     */
    public HScrollViewBDZS activeScrollView;

    /**
     * A newly added view is moved to the offset of the last registered view. For example, if that
     * view sits at scrollX 300, the new row is scrolled to 300. An offset of 0 is skipped because
     * the new view already starts there, and the scrollTo is posted to the list so it runs on a
     * later pass of the UI thread.
     */
    public void addScrollView(final HScrollViewBDZS scrollView) {
        if (!scrollViews.isEmpty()) {
            int size = scrollViews.size();
            final int scrollX = scrollViews.get(size - 1).getScrollX();
            if (scrollX != 0) {
                lvBdzs.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        scrollViews.add(scrollView);
    }

    public void syncScroll(int scrollX, int oldX, int scrollY, int oldY) {
        for (HScrollViewBDZS scrollView : scrollViews) {
            if (activeScrollView != scrollView) {
                // smoothScrollTo animates each other view to the offset instead of jumping there.
                scrollView.smoothScrollTo(scrollX, scrollY);
            }
        }
    }

    /**
     * Does nothing while app.mHqNet is null; otherwise it builds a new header with type 18 and
     * version 3 and leaves the flag unset, then sends it with sortCodes.
     */
    private void requestVolatility() {
        if (app.mHqNet == null)
            return;
        Logger.info(TAG, "请求波动指数");
        plateRequest = new ProtocolHeader();
        plateRequest.type = 18;
        plateRequest.version = 3;
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendRankRequest(app.mHqNet, plateRequest,sortCodes);
    }
}
