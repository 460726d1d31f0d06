/*
 * Shows a horizontally scrollable table of the user's own contracts and keeps it in step with the
 * quote server. Each time the fragment is resumed or shown, it uploads the locally held code list.
 * An upload acknowledgement (what 100, arg1 53) triggers a rank query for the contract types, and
 * a reply with arg1 17 carrying a SelectionState fills the adapter and is written back to local
 * storage. Tapping a header column sends a sorted rank request through a second connection.
 * `hqRequest` and the three sort fields are shared between those request paths and the header
 * listeners.
 */
package com.sellalia.options.fragment;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.MineContractAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.ProtocolHeader;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.VersionInfo;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.hq.activity.ManageZxActivity;
import com.sellalia.hq.activity.SearchActivity;
import com.sellalia.utils.DrawableUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SortTypeMapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseMineContractFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ChooseMineContractFragment";

    /**
     * Column ids, in display order, used both to build the header row and as the field list in
     * every rank request; the adapter receives the same list.
     */
    private List<Integer> contractTypes;

    private LinearLayout groupLayout;
    /**
     * Shared by every registered header scroll view; each view is handed this same list instance.
     */
    protected List<HScrollViewZx> headerScrollViews = new ArrayList<>();
    private HScrollViewZx headerScrollView;

    private ListView listView;
    private TextView nameView;
    private MineContractAdapter listAdapter;

    private ProtocolHeader hqRequest;
    private View sortArrowView;
    private TextView sortView;
    /**
     * Column id of the last sorted header, or -1 before any header has been tapped; the value is a
     * column id, not a position.
     */
    private int sortColumnIndex = -1;

    public static ChooseMineContractFragment newInstance() {
        return new ChooseMineContractFragment();
    }

    @Override
    public void initViews() {
        listView = rootView.findViewById(R.id.lv_zx);
        headerScrollView = rootView.findViewById(R.id.hsvc);
        groupLayout = rootView.findViewById(R.id.ll_group);
        nameView = rootView.findViewById(R.id.tv_name);
    }

    @Override
    public void initData() {
        // Registers the layout's own header view before any rows exist, so it is the first entry
        // in the shared list.
        addHeaderScrollView(headerScrollView);

        nameView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        nameView.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

        contractTypes = new ArrayList<>();
        contractTypes.add(5);
        contractTypes.add(17);
        contractTypes.add(23);
        contractTypes.add(6);
        contractTypes.add(160);
        contractTypes.add(72);
        contractTypes.add(73);
        contractTypes.add(182);
        contractTypes.add(178);
        contractTypes.add(179);
        contractTypes.add(177);
        contractTypes.add(180);
        contractTypes.add(181);
        contractTypes.add(171);
        contractTypes.add(183);
        contractTypes.add(172);
        contractTypes.add(173);
        contractTypes.add(174);
        contractTypes.add(175);
        contractTypes.add(176);

        // One clickable header cell per contract type, added in list order, so header order
        // matches the order of the ids sent in requests.
        for (Integer contractType : contractTypes) {
            LinearLayout linearLayout = new LinearLayout(context);
            // Each cell is one fifth of the screen wide, for example 216 px on a 1080 px screen,
            // so five columns fit before scrolling.
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tv.setGravity(Gravity.CENTER);
            tv.setText(SortTypeMapper.getColumnName(contractType));
            tv.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
            linearLayout.setOnClickListener(new SortClickListener(contractType, tv));
            linearLayout.addView(tv);
            groupLayout.addView(linearLayout);
        }

        listAdapter = new MineContractAdapter(getActivity(), getActivity(), screenWidth, contractTypes, this);
        // Rows become selectable only when the stored flag is exactly 1; a missing entry defaults
        // to 0 and leaves them unselectable.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1) {
            listAdapter.setSelectable(true);
        }
        listView.setAdapter(listAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment still gets onResume, so the upload is skipped there and
        // onHiddenChanged performs it when the fragment is shown.
        if (!isHidden()) {
            uploadZxStockList();
        }
    }

    /**
     * 查询自选股列表
     */
    private void queryZxStockList() {
        Logger.info(TAG, "请求自选股列表");
        app.mStockInfos.clear();
        // A fresh header replaces any earlier one, so a sort flag set by a header tap is not
        // carried into this query.
        hqRequest = new ProtocolHeader();
        if (handler == null) {
            initHandler();
        }
        app.mHqNet1.setHandler(handler);
        // Goes through mHqNet1, whose handler was just pointed at this fragment, so the reply
        // reaches processMessage.
        QuoteRequests.sendRankRequest(app.mHqNet1, hqRequest, contractTypes);
    }

    /**
     * 将本地自选上传至行情服务器
     */
    private void uploadZxStockList() {
        Logger.info(TAG, "上传自选股");
        if (handler == null) {
            initHandler();
        }
        app.mHqNet1.setHandler(handler);
        VersionInfo zxRequest = new VersionInfo();
        zxRequest.appName = app.getZxCodeList();
        // An empty or null code list is still sent, as an empty string, so the server always
        // answers and the follow-up query still runs.
        if (TextUtils.isEmpty(zxRequest.appName)) {
            zxRequest.appName = "";
        }
        QuoteRequests.sendStatusRequest(app.mHqNet1, zxRequest);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Both reply codes carrying arg1 17 refresh the rows, but only what 100 also overwrites
        // local storage; other arg1 values under what 101 are ignored.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 17) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState selectionState = (SelectionState) msg.obj;
                        listAdapter.setContracts(selectionState.items);
                        // 保存自选股
                        saveZxStocks(selectionState.items);
                    }
                } else if (msg.arg1 == 53) {// 自选股上传成功
                    Logger.info(TAG, "成功上传自选股");
                    queryZxStockList();
                }
                break;
            case 101:
                if (msg.arg1 == 17 && msg.obj instanceof SelectionState) {
                    SelectionState selectionState = (SelectionState) msg.obj;
                    listAdapter.setContracts(selectionState.items);
                }
                break;
        }
    }

    /**
     * 添加ScrollView
     *
     * @param view
     */
    public void addHeaderScrollView(HScrollViewZx view) {
        // The view is added before setViews is called, so the list it receives already contains
        // it.
        headerScrollViews.add(view);
        view.setViews(headerScrollViews);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_choose_mine_contract;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "hidden:" + hidden);
        // Showing the fragment restarts the upload-then-query cycle, the same as a resume.
        if (!hidden) {
            uploadZxStockList();
        }
    }

    /**
     * 本地存储自选股
     *
     * @param list
     */
    private void saveZxStocks(List<StockInfo> list) {
        // A null list, for example from an event with no SelectionState attached, returns early
        // and leaves the stored list untouched.
        if (list == null) return;
        // The global list is rebuilt rather than merged, so contracts missing from the reply
        // disappear; an empty reply stores "[]".
        app.mZxStockInfos.clear();
        for (StockInfo stockInfo : list) {
            StockOrder stockOrder = new StockOrder();
            stockOrder.name = stockInfo.name;
            stockOrder.market = stockInfo.market;
            stockOrder.code = stockInfo.code;
            app.mZxStockInfos.add(stockOrder);
        }
        // Stored under "zx_data" as a Gson JSON array of StockOrder objects with name, market and
        // code only.
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.tv_right:
                startActivity(new Intent(getActivity(), ManageZxActivity.class));
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.getWhat() != 0) return;
        // Only event type 0 with arg3 17 or 53 is handled; any other event returns before any
        // work.
        if(!(event.getArg3() == 17 || event.getArg3() == 53)) return;

        // Saving happens only while the fragment is visible, so a hidden instance does not
        // overwrite the stored list.
        if (isVisible()) {
            saveZxStocks(event.getObj() instanceof SelectionState ? ((SelectionState) event.getObj()).items : null);
        }
    }

    /**
     * 头部排序功能监听器
     */
    private class SortClickListener implements View.OnClickListener {

        /**
         * Toggled before the request is built, so the first tap on a column sends a descending
         * sort and shows the sort_down icon. A second tap on the same column sends an ascending
         * sort with sort_up.
         */
        private boolean ascending = true;
        private int columnIndex;
        private TextView textView;

        public SortClickListener(int columnIndex, TextView textView) {
            this.columnIndex = columnIndex;
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            v.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));

            // When a different column was sorted before, its arrow icon is removed and its cell
            // background reset; tapping the same column keeps its highlight.
            if (sortColumnIndex != -1) {// 不是第一次排序
                if (sortColumnIndex != columnIndex) {
                    if (sortView != null) {
                        sortView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    if (sortArrowView != null) {
                        sortArrowView.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
                    }
                }
            }

            if (ascending) {
                ascending = false;
                DrawableUtils.setCompoundDrawables(context, textView, 0, 0, R.mipmap.sort_down, 0);
            } else {
                ascending = true;
                DrawableUtils.setCompoundDrawables(context, textView, 0, 0, R.mipmap.sort_up, 0);
            }

            if (hqRequest == null) {
                hqRequest = new ProtocolHeader();
            }
            // The sort type is derived from the column id and the new direction and narrowed to a
            // byte for the header flag.
            hqRequest.flag = (byte) SortTypeMapper.getSortType(columnIndex, ascending);
            if (handler == null) {
                initHandler();
            }
            // Sorting uses mHqNet, while the list refresh uses mHqNet1; both get this fragment's
            // handler.
            app.mHqNet.setHandler(handler);
            QuoteRequests.sendRankRequest(app.mHqNet, hqRequest, contractTypes);
            // Recorded only after sending, so the next tap compares against this column, text view
            // and cell.
            sortColumnIndex = columnIndex;
            sortView = textView;
            sortArrowView = v;
        }
    }
}
