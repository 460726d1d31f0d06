/*
 * Shows a quote screen with a horizontally scrolling strip of header cells and a list below it.
 * initData reads the user's header entries from the ini config into menuConfigs. onResume and
 * onHiddenChanged load the underlying menu and call sendRequest, which asks app.mHqNet for quotes
 * of those entries plus every app.mTMenu item. Responses reach processMessage: a full snapshot
 * replaces allQuotes, and a partial update swaps matching entries in place. Both then call
 * refreshList, which splits the quotes into header cells (menuQuotes) and sorted list rows
 * (sortedQuotes). Tapping a cell or a row goes through openDetail to a detail activity.
 */
package com.sellalia.hq.fragment;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.HScrollViewQQBD;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QQBDFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QQBDFragment.class.getSimpleName();
    private TextView tv_title;
    private TextView tv_bd;
    private ListView lv_qqbd;
    private ProgressBar progressBar;
    private LinearLayout ll_hsv;
    private ImageView iv_left;
    private ImageView iv_right;
    private ImageView iv_more;
    private HScrollViewQQBD hsl_qqbd;

    private boolean firstLoad = true;//是否还没有收到过第一次数据

    /**
     * Set in initData to the first value ScreenUtils.getViewSize returns for iv_right. It is the
     * side margin when sizing header cells and list rows, and the left padding of row text.
     */
    private int itemPadding;
    /**
     * Latest full set of quotes from the connection, which updates patch in place; the
     * copy-on-write list lets that update loop modify it while iterating over a snapshot.
     */
    private List<StockInfo> allQuotes = new CopyOnWriteArrayList<>();
    /**
     * Quotes whose code matches a menuConfigs entry, one per header cell, in the order they appear
     * in allQuotes.
     */
    private List<StockInfo> menuQuotes = new CopyOnWriteArrayList<>();
    /**
     * Quotes whose code matches an app.mTMenu item, ordered by sortQuotes. The adapter is given
     * this very list, so clearing it also empties the adapter's data.
     */
    private List<StockInfo> sortedQuotes = new CopyOnWriteArrayList<>();
    /**
     * Header entries parsed from the ini config; sendRequest puts them first in every request.
     */
    private List<StockOrder> menuConfigs = new ArrayList<>();
    private QuoteListAdapter adapter;
    /**
     * Field codes sent with every request: the values from SpUtils.getTxbjFields followed by 30.
     */
    private List<Integer> codeList = new ArrayList<>();

    private boolean collapsed = false;//列表是否收起   true 表示收起   false： 显示
    /**
     * Number of header entries declared under key num of section exp. Entries that read as empty
     * are skipped, so menuConfigs can hold fewer than this.
     */
    private int menuCount = 0;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_qqbd;
    }

    @Override
    public void initViews() {
        TextView tv_back = rootView.findViewById(R.id.tv_back);
        // The back button shows in SDK mode or when hosted by QQBDActivity, and then it finishes
        // the host activity.
        boolean isFromTclActivity = getActivity() instanceof QQBDActivity;   //是否在 QQBDActivity 中
        if (app.getIsOpenSdk() || isFromTclActivity) {
            tv_back.setVisibility(View.VISIBLE);
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        } else {
            tv_back.setVisibility(View.GONE);
        }
        lv_qqbd = rootView.findViewById(R.id.lv_qqbd);
        tv_title = rootView.findViewById(R.id.tv_title);
        tv_bd = rootView.findViewById(R.id.tv_bd);
        progressBar = rootView.findViewById(R.id.progressBar);
        ll_hsv = rootView.findViewById(R.id.ll_hsv);
        iv_left = rootView.findViewById(R.id.iv_left);
        iv_right = rootView.findViewById(R.id.iv_right);
        hsl_qqbd = rootView.findViewById(R.id.hsl_qqbd);
        iv_more = rootView.findViewById(R.id.iv_more);
    }

    @Override
    public void initData() {
        adapter = new QuoteListAdapter();

        //读取个人自定义过的数据
        iniConfig = app.getMIniFile();
        menuCount = iniConfig.getInt("exp", "num", 0);

        // Each entry is read from keys menu1 to menuN as a comma-separated string, where field 2
        // is the code and field 3 the market. Field 1 is read but not kept, and the name is set to
        // the code.
        for (int i = 0; i < menuCount; i++) {
            String menu = "menu" + (i + 1);
            String strMenu = iniConfig.getString("exp", menu, "");
            if (strMenu.length() > 0) {
                QuoteUtils.getField(strMenu, 1, ',');
                String code = QuoteUtils.getField(strMenu, 2, ',');
                int market = QuoteUtils.getIntField(strMenu, 3, ',');

                StockOrder stockOrder = new StockOrder();
                stockOrder.code = code;
                stockOrder.name = code;
                stockOrder.market = (byte) market;
                menuConfigs.add(stockOrder);
            }
        }
        iv_more.setImageResource(R.mipmap.qqbd_search);
        iv_more.setVisibility(View.INVISIBLE);

        tv_title.setText(getResources().getString(R.string.ql_qqbd));

        // Must run after initViews has bound iv_right, since refreshList and the adapter size
        // their views from this value.
        itemPadding = ScreenUtils.getViewSize(iv_right)[0];

        codeList.clear();
        codeList.addAll(app.spUtils.getTxbjFields());
        codeList.add(30);

        hsl_qqbd.setScrollStateListener(scrollListener);

        tv_bd.setOnClickListener(this);
        lv_qqbd.setAdapter(adapter);
        lv_qqbd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from sortedQuotes, so openDetail is told fromMenu is true.
                openDetail(position, 2, true);
            }
        });
    }


    /**
     * Click handler for a header cell. It captures the cell index at creation, and because
     * refreshList reuses cells by index, that index keeps pointing at the same menuQuotes slot.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position;
        private boolean fromMenu;

        private ItemClickListener(int position, boolean fromMenu) {
            this.position = position;
            this.fromMenu = fromMenu;
        }

        @Override
        public void onClick(View view) {
            openDetail(position, 2, fromMenu);
        }
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);

        switch (msg.what) {
            // The loading indicator is hidden through the handler once the first full snapshot has
            // arrived.
            case 1234: {// 消除loading
                progressBar.setVisibility(View.GONE);
                break;
            }
            case 100:
                // A full snapshot: allQuotes is replaced wholesale.
                if (msg.arg1 == 12 && msg.obj instanceof SelectionState) {
                    SelectionState selectionState = (SelectionState) msg.obj;
                    allQuotes.clear();
                    allQuotes.addAll(selectionState.items);
                    refreshList(allQuotes);
                    if (firstLoad) {//第一次收到数据后消除loading
                        firstLoad = false;
                        handler.sendEmptyMessage(1234);
                    }
                }
                break;
            case 101:
                // A partial update, dropped until a full snapshot has filled allQuotes, because it
                // only replaces entries that are already present.
                if (msg.arg1 == 12 && msg.obj instanceof SelectionState) {

                    if (allQuotes == null || allQuotes.size() == 0) break;

                    SelectionState mSelectionState = (SelectionState) msg.obj;

                    // Each new quote replaces every old entry with the same code and market at the
                    // same index, with index_new counting positions. Example: old list A, B, C and
                    // an update carrying B' gives A, B', C. New quotes with no match are ignored.
                    // The copy-on-write list lets remove and add run while iterating over the old
                    // snapshot.
                    for (StockInfo stockInfo_new : mSelectionState.items) {
                        int index_new = 0;
                        for (StockInfo stockInfo_old : allQuotes) {
                            if (stockInfo_old != null
                                    && TextUtils.equals(stockInfo_old.code, stockInfo_new.code)
                                    && stockInfo_old.market == stockInfo_new.market) {
                                allQuotes.remove(index_new);
                                allQuotes.add(index_new, stockInfo_new);
                            }

                            index_new++;
                        }

                    }
                    refreshList(allQuotes);//替换完成了  根据最新的数据重新刷新拉列表

                }
                break;
        }
    }

    // 刷新列表
    private void refreshList(List<StockInfo> orig) {
        if (getActivity() == null) return;
        if (orig == null || menuQuotes == null || sortedQuotes == null || orig.size() < 1) return;

        // Copies of the previous contents are kept so they can be restored if this rebuild yields
        // an empty header or list.
        List<StockInfo> prevMenu = new ArrayList<>(menuQuotes);
        List<StockInfo> prevSorted = new ArrayList<>(sortedQuotes);
        menuQuotes.clear();
        sortedQuotes.clear();

        List<StockInfo> txbj = new CopyOnWriteArrayList<>();
        for (StockInfo stockInfo : orig) {
            // A matching quote is compared only with the last header quote added. Duplicate codes
            // are therefore skipped only when they come one after another.
            for (StockOrder menuConfig : menuConfigs) {
                if (TextUtils.equals(menuConfig.code, stockInfo.code)) {
                    if (menuQuotes.size() == 0) {
                        menuQuotes.add(stockInfo);
                    } else {// 去重
                        StockInfo last = menuQuotes.get(menuQuotes.size() - 1);
                        if (!stockInfo.code.equals(last.code)) {
                            menuQuotes.add(stockInfo);
                        }
                    }
                }
            }

            // List rows are quotes whose code matches an underlying item in app.mTMenu; sortQuotes
            // then orders them.
            for (UnderlyingItem item : app.mTMenu.items) {
                if (TextUtils.equals(item.code, stockInfo.code)) {
                    txbj.add(stockInfo);
                }
            }

        }

        sortedQuotes.addAll(sortQuotes(txbj));

        // If either part ends up empty, the previous header and list contents are put back so the
        // screen keeps its last values.
        if (menuQuotes.size() < 1 || sortedQuotes.size() < 1) {
            menuQuotes.clear();
            menuQuotes.addAll(prevMenu);
            sortedQuotes.clear();
            sortedQuotes.addAll(prevSorted);
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        // With four or fewer cells all of them fit on screen, so the right arrow is hidden.
        if (menuQuotes.size() <= 4) iv_right.setVisibility(View.GONE);

        // i and j advance together, so the cell at index i shows menuQuotes entry i.
        for (int i = 0, j = 0; i < menuQuotes.size(); i++) {
            View itemView = null;
            // A header cell is created only when no child exists yet at index i. Otherwise the
            // existing child at that index is reused and only its text is updated.
            if (i >= ll_hsv.getChildCount()) {
                // Four cells share the width between the two side margins. Example: screenWidth
                // 1080 and itemPadding 40 give (1080 - 80 + 15) / 4 = 253 pixels each with integer
                // division.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((screenWidth - itemPadding * 2 + 15) / 4
                        , ViewGroup.LayoutParams.MATCH_PARENT);
                itemView = LayoutInflater.from(context).inflate(R.layout.ql_item_qqbd, null);
                itemView.setLayoutParams(params);
                itemView.setOnClickListener(new ItemClickListener(i, false));

                ll_hsv.addView(itemView);

                // The divider is hidden on the last cell; it is set again below for every cell.
                if (i == menuQuotes.size() - 1) {
                    itemView.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            } else {
                itemView = ll_hsv.getChildAt(i);
            }
            // Only the last cell hides its divider. Reused cells are reset here because the last
            // index can change between refreshes.
            itemView.findViewById(R.id.divider).setVisibility(i == menuQuotes.size() - 1 ? View.GONE : View.VISIBLE);

            TextView tv_name = itemView.findViewById(R.id.tv_name);
            TextView tv_now = itemView.findViewById(R.id.tv_now);
            TextView tv_zdf = itemView.findViewById(R.id.tv_zdf);

            // The price colour comes from lastPrice against preClose, and the change line is
            // coloured by the percent change. Price and change use the quote's decimals, while the
            // percent uses 2.
            PriceData mNow = QuoteUtils.buildPriceItem(context,
                    menuQuotes.get(j).lastPrice, menuQuotes.get(j).preClose, menuQuotes.get(j).decimals, menuQuotes.get(j).decimals);
            PriceData mUpDown = QuoteUtils.buildSignedItem(context,
                    menuQuotes.get(j).change, menuQuotes.get(j).decimals, menuQuotes.get(j).decimals, true);
            PriceData mUpDownRange = QuoteUtils.buildSignedItem(context,
                    menuQuotes.get(j).changePercent, 2, 2, true);
            tv_name.setText(menuQuotes.get(j).name);
            tv_now.setText(mNow.text);
            tv_now.setTextColor(mNow.value);
            tv_zdf.setText(mUpDown.text + "  " + mUpDownRange.text + "%");
            tv_zdf.setTextColor(mUpDownRange.value);

            j++;

        }

        // The adapter is given sortedQuotes itself, not a copy.
        if (adapter != null) {
            adapter.setData(sortedQuotes);
        }
    }

    /**
     * app.mTMenu is read from the JSON stored under txbj_menu only when it has no items. A parsed
     * menu replaces it only if that menu has items, and the request is sent either way.
     */
    private void loadMenuAndRequest() {
        StockList mMenu = null;
        if (app.mTMenu.items.size() <= 0) {// 如果内存里面已经有，就不再去读本地
            mMenu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        }
        if (mMenu != null && mMenu.items.size() > 0)
            app.mTMenu = mMenu;
        sendRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests are sent only while visible; onHiddenChanged covers the fragment being shown
        // again.
        if (!isHidden()) {
            loadMenuAndRequest();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bd:
                // Toggles the list below the header strip and swaps the arrow icon to match
                // collapsed.
                if (collapsed) {
                    collapsed = false;
                    tv_bd.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.qqbd_bottom, 0, 0, 0);
                    lv_qqbd.setVisibility(View.VISIBLE);
                } else {
                    collapsed = true;
                    tv_bd.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.qqbd_top, 0, 0, 0);
                    lv_qqbd.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void sendRequest() {
        // The request lists the header entries first, then one entry per underlying item, with its
        // code as name and contractDate as id.
        List<StockOrder> stockIds = new ArrayList<>();
        stockIds.addAll(menuConfigs);
        // A null item list is replaced with an empty one so this loop and later loops over
        // app.mTMenu.items can iterate.
        if (app.mTMenu.items == null) {
            Log.i(TAG, "sendRequest_145_12: mQlApp.mTMenu.menuList is null");
            app.mTMenu.items = new ArrayList<>();
        }
        for (UnderlyingItem item : app.mTMenu.items) {
            StockOrder stockOrder = new StockOrder();
            stockOrder.market = item.market;
            stockOrder.name = item.code;
            stockOrder.id = item.contractDate;
            stockIds.add(stockOrder);
        }

        // Without a connection nothing is sent, and the list built above is dropped.
        if (app.mHqNet == null) {
            return;
        }
        if (handler == null) {
            initHandler();
        }
        // This fragment's handler is set on the connection before sending, so responses are
        // delivered to it.
        app.mHqNet.setHandler(handler);

        QuoteRequests.sendCodeList2(app.mHqNet, stockIds, codeList);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadMenuAndRequest();
        }

    }

    /**
     * Binds sortedQuotes to the rows of lv_qqbd.
     */
    class QuoteListAdapter extends BaseAdapter {
        private List<StockInfo> quotes = new CopyOnWriteArrayList<>();

        @Override
        public int getCount() {
            if (quotes == null) {
                return 0;
            } else {
                return quotes.size();
            }
        }

        @Override
        public Object getItem(int i) {
            if (quotes == null) {
                return null;
            } else {
                return quotes.get(i);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_listview_qqbd, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_listtitle);
                holder.tvNow = (TextView) convertView.findViewById(R.id.tv_listXz);
                holder.tvChange = (TextView) convertView.findViewById(R.id.tv_listtvFd);
                holder.tvCode = (TextView) convertView.findViewById(R.id.tv_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row is fixed at 50dp high and is as wide as the screen minus both side margins.
            AbsListView.LayoutParams layoutParams =
                    new AbsListView.LayoutParams(screenWidth - itemPadding * 2, DensityUtils.dp2px(context, 50.0F));
            convertView.setLayoutParams(layoutParams);

            StockInfo stockInfo = quotes.get(position);
            holder.tvTitle.setText(stockInfo.name);
            holder.tvCode.setText(stockInfo.code);
            holder.tvTitle.setPadding(itemPadding, 0, 0, 0);
            holder.tvCode.setPadding(itemPadding, 0, 0, 0);
            PriceData mNow = QuoteUtils.buildPriceItem(context,
                    stockInfo.lastPrice, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
            holder.tvNow.setText(mNow.text);
            holder.tvNow.setTextColor(mNow.value);

            PriceData mUpDown = QuoteUtils.buildSignedItem(context,
                    stockInfo.change, stockInfo.decimals, stockInfo.decimals, true);
            PriceData mUpDownRange = QuoteUtils.buildSignedItem(context,
                    stockInfo.changePercent, 2, 2, true);

            // Shows the change and then the percent in brackets, coloured by the absolute change,
            // whereas header cells are coloured by the percent.
            holder.tvChange.setText(mUpDown.text + " (" + mUpDownRange.text + "%" + ")");
            holder.tvChange.setTextColor(mUpDown.value);

            return convertView;
        }

        protected void setData(List<StockInfo> quotes) {
            // Keeps the caller's list reference and redraws.
            this.quotes = quotes;
            notifyDataSetChanged();
        }

        class ViewHolder {
            public TextView tvTitle;
            public TextView tvNow;
            public TextView tvChange;
            public TextView tvCode;
        }
    }

    /**
     * Shows the left arrow only when the strip is scrolled away from its start, and the right
     * arrow only when it is away from its end.
     */
    private HScrollViewQQBD.ScrollStateListener scrollListener = new HScrollViewQQBD.ScrollStateListener() {

        @Override
        public void onReachStart() {
            iv_left.setVisibility(View.GONE);
        }

        @Override
        public void onLeaveStart() {
            iv_left.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReachEnd() {
            iv_right.setVisibility(View.GONE);
        }

        @Override
        public void onLeaveEnd() {
            iv_right.setVisibility(View.VISIBLE);
        }
    };

    /**
     * When fromMenu is true, position indexes sortedQuotes (list rows) and opens TxbjActivity with
     * the matching app.mTMenu item. When it is false, position indexes menuQuotes (header cells).
     * fs is passed on as sub_index, and both callers give 2.
     */
    private void openDetail(int position, int fs, boolean fromMenu) {
        if (fromMenu) {
            if (this.sortedQuotes.get(position) == null) return;

            StockInfo stockInfo = this.sortedQuotes.get(position);
            UnderlyingItem menuItem = null;

            // The last item with the same non-empty code wins; if none matches, nothing opens.
            for (UnderlyingItem item : app.mTMenu.items) {
                if (item != null) {
                    if (!TextUtils.isEmpty(item.code)
                            && !TextUtils.isEmpty(stockInfo.code)
                            && TextUtils.equals(stockInfo.code, item.code)) {
                        menuItem = item;
                    }
                }
            }
            if (menuItem != null) {
                Intent intent = new Intent(context, TxbjActivity.class);
                intent.putExtra("sub_index", menuItem);
                context.startActivity(intent);
            }
        } else {
            if (menuQuotes.get(position) == null) return;

            StockInfo stockInfo = new StockInfo();
            stockInfo = menuQuotes.get(position);
            // The header quote is stored as JSON under hyinfo before SubMainActivity starts.
            // remark is C when optionType is 0 and P otherwise.
            StockOrder stockOrder = new StockOrder();
            stockOrder.id = stockInfo.id;
            stockOrder.market = stockInfo.market;
            stockOrder.code = stockInfo.code;
            stockOrder.name = stockInfo.code;
            stockOrder.remark = stockInfo.optionType == 0 ? "C" : "P";
            stockOrder.decimals = stockInfo.decimals;

            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));

            Intent intent = new Intent(context, SubMainActivity.class);
            intent.putExtra("sub_index", fs);
            context.startActivity(intent);
        }
    }


    /**
     * Orders list rows in four groups: market 1 with type 5, other type 5, market 1 with other
     * types, then the rest. Each group uses StockInfo's natural ordering, and entries that are
     * null or have an empty name are dropped.
     */
    private List<StockInfo> sortQuotes(List<StockInfo> list) {
        List<StockInfo> result = new ArrayList<>();

        List<StockInfo> szgfztAG = new ArrayList<>();// 上海的 type == 5 品种
        List<StockInfo> szgfztBG = new ArrayList<>();// 上海的其他品种
        List<StockInfo> szetfztef = new ArrayList<>();// 非上海的其他品种
        List<StockInfo> temp = new ArrayList<>();// 非上海的 type == 5 品种  除开 159919

        StockInfo five = null;// 510300
        StockInfo threezeronine = null;// 159919

        if (null != list && list.size() > 0) {
            for (StockInfo stockInfo : list) {
                if (null == stockInfo || TextUtils.isEmpty(stockInfo.name)) continue;
                if (stockInfo.type == 5) {
                    if (stockInfo.market == 1) {//上海的
                        szgfztAG.add(stockInfo);
                        if (stockInfo.code.equals("510300")) five = stockInfo;
                    } else {
                        // Code 159919 is compared after trim and held back here so it can be
                        // placed after 510300.
                        if (stockInfo.code.trim().equals("159919")) threezeronine = stockInfo;
                        else
                            temp.add(stockInfo);
                    }
                } else {
                    if (stockInfo.market == 1) szgfztBG.add(stockInfo);
                    else szetfztef.add(stockInfo);
                }
            }
        }

        Collections.sort(szgfztAG);

        // 159919 排在 510300 之后
        if (threezeronine != null) {
            // When 510300 is present, 159919 is inserted right after it in the already sorted
            // group, so sorting does not move it. Example: sorted A, 510300, B becomes A, 510300,
            // 159919, B. Without 510300, 159919 goes into temp and is sorted with that group.
            if (five != null) {//有510300
                int index = -1;
                for (int i = 0; i < szgfztAG.size(); i++) {
                    StockInfo stockInfo = szgfztAG.get(i);
                    if (null == stockInfo || TextUtils.isEmpty(stockInfo.code)) continue;
                    if (TextUtils.equals("510300", stockInfo.code)) index = i;

                }
                if (index != -1)
                    if (index == szgfztAG.size() - 1) {
                        szgfztAG.add(threezeronine);
                    } else {
                        szgfztAG.add(index + 1, threezeronine);
                    }

            } else {// 没有510300 就添加到 temp
                temp.add(threezeronine);
            }
        }
        Collections.sort(szgfztBG);
        Collections.sort(temp);
        Collections.sort(szetfztef);

        // Empty groups add nothing, and the order of these lines fixes the group order of the
        // list.
        if (szgfztAG.size() > 0) result.addAll(szgfztAG);
        if (temp.size() > 0) result.addAll(temp);
        if (szgfztBG.size() > 0) result.addAll(szgfztBG);
        if (szetfztef.size() > 0) result.addAll(szetfztef);
        return result;
    }

}
