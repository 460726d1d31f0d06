/*
 * Shows a table of the stocks in app.getZxCodeList(): a fixed name column plus a horizontally
 * scrolling strip of data columns built from codeList. Each time the fragment is resumed or
 * un-hidden, uploadZxStocks sends the stored code list. The reply with what 100 and arg1 53
 * triggers requestZxStocks, and its reply with arg1 17 fills ZxAdapter and saves the rows to
 * preferences. Tapping a column header sends the same rank request with a sort flag. Before every
 * send the shared app.mHqNet connection is pointed at this fragment's handler, and queryRequest is
 * shared between the list request and the sort taps.
 */
package com.sellalia.hq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.ZxAdapter;
import com.sellalia.common.base.BaseFragment;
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

public class ZxFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ZxFragment";

    /**
     * Created in initData with the same codeList and screen width as the header, so row cells line
     * up with the header columns; processMessage feeds it the rows from each reply.
     */
    private ZxAdapter zxAdapter;

    private ImageView searchIcon;
    private TextView rightText;
    private HScrollViewZx scrollView;
    private ListView zxListView;
    private LinearLayout groupLayout;
    private TextView nameText;

    /**
     * Label and cell of the last tapped sort column, kept so that a tap on a different column can
     * clear their arrow and highlight.
     */
    private TextView selectedSortView;
    private View selectedColumnView;

    // 行情请求
    private ProtocolHeader queryRequest;
    /**
     * One shared list of horizontal scroll views; registerScrollView hands the same list object to
     * every view it registers.
     */
    protected List<HScrollViewZx> scrollViews = new ArrayList<HScrollViewZx>();

    /**
     * Column ids in display order; the header, the adapter and every rank request all use this one
     * list, so their columns match.
     */
    private List<Integer> codeList;
    /**
     * -1 until the first header tap, then the id of the last tapped column.
     */
    private int sortColumn = -1;
    /**
     * Cache used by getFragment; it lives on whichever ZxFragment getFragment is called on.
     */
    private ZxFragment instance = null;

    /**
     * Creates a ZxFragment the first time this is called on this object and returns that same one
     * afterwards, replacing its arguments with a fresh isshowback flag on every call.
     */
    public ZxFragment getFragment(boolean isShowBack) {
        if (null == instance) instance = new ZxFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isshowback", isShowBack);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void initViews() {
        // Only looks up views and sets listeners; initData depends on searchIcon, nameText,
        // groupLayout, zxListView and scrollView being assigned here.
        TextView title = (TextView) rootView.findViewById(R.id.tv_title);
        title.setText(R.string.ql_title_zx);

        searchIcon = (ImageView) rootView.findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(this);
        TextView backText = (TextView) rootView.findViewById(R.id.tv_back);
        // The back label is hidden only when SDK mode is off and isshowback is false. This relies
        // on arguments having been set, as getFragment does.
        if (!app.getIsOpenSdk() && !getArguments().getBoolean("isshowback"))  {
            backText.setVisibility(View.GONE);
        } else {
            backText.setVisibility(View.VISIBLE);
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        rightText = (TextView) rootView.findViewById(R.id.tv_right);
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this);

        zxListView = (ListView) rootView.findViewById(R.id.lv_zx);
        scrollView = (HScrollViewZx) rootView.findViewById(R.id.hsvc);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
    }

    @Override
    public void initData() {
        // The header strip is registered first, so the shared list starts with it.
        registerScrollView(scrollView);

        searchIcon.setVisibility(View.VISIBLE);
        searchIcon.setImageResource(R.mipmap.qqbd_search);

        nameText.setTextColor(getResources().getColor(R.color.ql_zx_list_text));
        nameText.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

        // Only ids that SortTypeMapper can resolve belong here, because each one supplies both a
        // header title and a sort type.
        codeList = new ArrayList<Integer>();
        codeList.add(5);
        codeList.add(17);
        codeList.add(23);
        codeList.add(6);
        codeList.add(160);
        codeList.add(72);
        codeList.add(73);
        codeList.add(182);
        codeList.add(178);
        codeList.add(179);
        codeList.add(177);
        codeList.add(180);
        codeList.add(181);
        codeList.add(171);
        codeList.add(183);
        codeList.add(172);
        codeList.add(173);
        codeList.add(174);
        codeList.add(175);
        codeList.add(176);

        for (int columnId : codeList) {
            LinearLayout linearLayout = new LinearLayout(context);
            // Integer division sets each header cell to a fifth of the screen width. For example,
            // on a 1080 px screen a cell is 216 px, and the 20 ids make a 4320 px strip, of which
            // five columns show at a time.
            linearLayout.setLayoutParams(new LayoutParams(screenWidth / 5, LayoutParams.MATCH_PARENT));
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.ql_zx_list_title_bg));

            TextView textView = new TextView(context);
            textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(SortTypeMapper.getColumnName(columnId));
            textView.setTextColor(getResources().getColor(R.color.ql_zx_list_text));

            // Each header gets its own listener, so every column keeps its own ascending and
            // descending toggle.
            linearLayout.setOnClickListener(new SortClickListener(columnId, textView));
            linearLayout.addView(textView);

            groupLayout.addView(linearLayout);
        }

        zxAdapter = new ZxAdapter(getActivity(), screenWidth, codeList, this);
        // The ini value defaults to 0 when missing, so the adapter is restricted only when
        // HaveStock/isHave is exactly 1.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1) {
            zxAdapter.setRestricted(true);
        }
        zxListView.setAdapter(zxAdapter);
        zxListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible fragment refreshes here; the hidden-to-shown case goes through
        // onHiddenChanged instead.
        if (!isHidden()) {
            uploadZxStocks();
        }
    }

    /**
     * 请求自选股列表
     */
    private void requestZxStocks() {
        // Called only from the arg1 53 reply, which means an earlier upload already found
        // app.mHqNet non-null. A fresh header replaces queryRequest, so no sort flag from an
        // earlier header tap is carried into this request.
        Logger.info(TAG, "请求自选股列表");
        app.mStockInfos.clear();
        queryRequest = new ProtocolHeader();
        if (null == handler) {
            initHandler();
        }
        // The connection is shared, so it is pointed at this fragment's handler before every send;
        // replies then reach this fragment rather than whichever screen set the handler last.
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendRankRequest(app.mHqNet, queryRequest, codeList);
    }

    /**
     * First step of every refresh. It sends the stored code list in VersionInfo.appName and
     * returns silently when there is no quote connection.
     */
    private void uploadZxStocks() {
        Logger.info(TAG, "上传自选股");
        if (app.mHqNet == null) return;
        if (null == handler) {
            initHandler();
        }
        app.mHqNet.setHandler(handler);
        VersionInfo queryRequest = new VersionInfo();

        // 包含自选股代码
        queryRequest.appName = app.getZxCodeList();
        // A null or empty list is sent as an empty string, so the request always carries a value.
        if (TextUtils.isEmpty(queryRequest.appName)) {
            queryRequest.appName = "";
        }
        // 上传自选股
        QuoteRequests.sendStatusRequest(app.mHqNet, queryRequest);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 17) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState rankings = (SelectionState) msg.obj;
                        zxAdapter.setData(rankings.items);
                        saveZxStockInfos(rankings.items);
                    }
                    break;
                }

                // 53：自选股上传成功后重新请求列表
                if (msg.arg1 == 53) {
                    Logger.info(TAG, "成功上传自选股");
                    requestZxStocks();
                }
                break;
            case 101:
                if (msg.arg1 == 17 && msg.obj instanceof SelectionState) {
                    SelectionState rankings = (SelectionState) msg.obj;
                    zxAdapter.setData(rankings.items);
                }
                break;
            default:
                break;
        }
    }

    public void registerScrollView(HScrollViewZx scrollView) {
        // Every view registered here shares one growing list, so a view added later also appears
        // in the list held by views registered earlier.
        scrollViews.add(scrollView);
        scrollView.setViews(scrollViews);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "hidden:" + hidden);
        if (!hidden) {
            uploadZxStocks();
        }
    }

    /**
     * 保存自选股信息
     */
    private void saveZxStockInfos(List<StockInfo> items) {
        // A null list leaves the saved data untouched. An empty list clears it, and Gson then
        // writes "[]".
        if (null == items) return;
        app.mZxStockInfos.clear();
        for (StockInfo item : items) {
            StockOrder stockOrder = new StockOrder();
            stockOrder.name = item.code;
            stockOrder.market = item.market;
            stockOrder.code = item.code;
            app.mZxStockInfos.add(stockOrder);
        }
        // Only name (the code that getZxCodeList uploads), market and code are saved as JSON under
        // zx_data, replacing the earlier value.
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.tv_right:
                startActivity(new Intent(getActivity(), ManageZxActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_zx;
    }

    /**
     * Handles taps on one header column. ascending starts true, so the first tap switches it to
     * false and shows sort_down; the next tap switches it back and shows sort_up. Each tap sends
     * getSortType(columnId, ascending) as the request flag.
     */
    private class SortClickListener implements View.OnClickListener {

        private int columnId;
        private TextView textView;
        private boolean ascending = true;

        public SortClickListener(int columnId, TextView textView) {
            this.columnId = columnId;
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            // The highlight is applied before the check below, so tapping the same column again
            // keeps it highlighted.
            v.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_selected_bg));
            // The previous column is cleared only when another column was selected before. Its
            // listener keeps its own ascending value for the next time that column is tapped.
            if (sortColumn != -1 && sortColumn != columnId) {
                if (selectedSortView != null) {
                    selectedSortView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                if (selectedColumnView != null) {
                    selectedColumnView.setBackgroundColor(getResources().getColor(R.color.ql_hybj_filed_bg));
                }
            }
            if (ascending) {
                ascending = false;
                DrawableUtils.setCompoundDrawables(context, textView, 0, 0, R.mipmap.sort_down, 0);
            } else {
                ascending = true;
                DrawableUtils.setCompoundDrawables(context, textView, 0, 0, R.mipmap.sort_up, 0);
            }

            if (queryRequest == null) {
                queryRequest = new ProtocolHeader();
            }
            // The sort type from SortTypeMapper is narrowed to a byte to fit the header's flag
            // field.
            queryRequest.flag = (byte) SortTypeMapper.getSortType(columnId, ascending);
            if (null == handler) {
                initHandler();
            }
            // As in uploadZxStocks, nothing is sent when there is no quote connection.
            if (app.mHqNet != null) {
                app.mHqNet.setHandler(handler);
                QuoteRequests.sendRankRequest(app.mHqNet, queryRequest, codeList);
            }
            // The selection is recorded even when no request could be sent.
            sortColumn = columnId;
            selectedSortView = textView;
            selectedColumnView = v;
        }
    }
}
