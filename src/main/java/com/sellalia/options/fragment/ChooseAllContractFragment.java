/*
 * Lets the user pick an option contract by underlying, by call or put, and by expiry period.
 * initData loads the underlying menu from app.mTMenu, or from cached JSON under "txbj_menu" when
 * that is empty. It puts a "全部" entry first and orders the rest with sortMenuItems. Every change
 * of filter calls requestList, which sends a list request on the quote connection. The reply, with
 * arg1 28, replaces the list, either directly through processMessage or through onEvent. Tapping a
 * row requests a quote for that contract, saves it as JSON under "hyinfo", sets result 989 and
 * closes the activity.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.ContractSwitcher;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.OptionQueryBean;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.view.PeriodPickerPopup;
import com.sellalia.common.view.StockSelectDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SortTypeMapper;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseAllContractFragment extends BaseFragment {

    private static final String TAG = "ChooseAllContractFragment";

    public static ChooseAllContractFragment newInstance() {
        return new ChooseAllContractFragment();
    }

    private LinearLayout rootLayout;
    private TextView marketText;
    private TextView stockText;
    private TextView dateText;
    private TextView subscribeText;
    private TextView putText;
    private ListView listView;
    /**
     * Starts as the "全部" placeholder, whose empty code and market 0 go straight into requestList.
     * setUserVisibleHint checks that it is non-null before it requests.
     */
    private UnderlyingItem selectedMenu;//当前所选股票 全部表示没选定 其他表示选中了
    private TypedListAdapter<StockInfo> listAdapter;

    private List<UnderlyingItem> menuItems = new ArrayList<>();
    private byte direction = 0;//0-认购 1-认沽
    /**
     * initData maps -1 to 全部 and 0 to 3 to the four periods. The picker is indexed dateType + 1,
     * so -1 is item 0. It starts at 0, so the label first reads 当月.
     */
    private byte dateType = 0;//全部 当月 下月 下季 隔季

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_choose_all_contract;
    }

    @Override
    public void initViews() {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        rootView.findViewById(R.id.rl_market).setOnClickListener(clickListener);
        rootView.findViewById(R.id.rl_stock).setOnClickListener(clickListener);
        rootView.findViewById(R.id.rl_date).setOnClickListener(clickListener);

        marketText = (TextView) rootView.findViewById(R.id.tv_market);
        stockText = (TextView) rootView.findViewById(R.id.tv_stock);
        dateText = (TextView) rootView.findViewById(R.id.tv_date);

        subscribeText = (TextView) rootView.findViewById(R.id.tv_subscribe);
        // The call tab is shown selected from the start, to match direction 0.
        subscribeText.setSelected(true);
        subscribeText.setOnClickListener(clickListener);
        putText = (TextView) rootView.findViewById(R.id.tv_put);
        putText.setOnClickListener(clickListener);

        listView = (ListView) rootView.findViewById(R.id.listview);
    }

    @Override
    public void initData() {

        StockSelectDialog.setResetEnabled(true);
        PeriodPickerPopup.setCanRelease(true);

        // The cached menu replaces app.mTMenu only when it parses and has items. Otherwise the
        // menu holds only the placeholder.
        if (app.mTMenu == null || app.mTMenu.items.size() == 0) {
            Gson gson = new Gson();
            StockList cachedMenu = gson.fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
            if (cachedMenu != null && cachedMenu.items.size() > 0) {
                app.mTMenu = cachedMenu;
            }
        }

        // The list is rebuilt on each initData, so repeated calls do not pile up duplicate
        // entries.
        menuItems.clear();
        UnderlyingItem stockInfo = new UnderlyingItem();
        stockInfo.name = "全部";
        stockInfo.code = "";
        stockInfo.market = 0;
        menuItems.add(stockInfo);
        selectedMenu = stockInfo;
        if (app.mTMenu != null) {
            menuItems.addAll(sortMenuItems(app.mTMenu.items));
        }

        stockText.setText(selectedMenu.name);
        String dateSelect = "";
        // A dateType outside -1 to 3 leaves the label empty.
        switch (dateType) {
            case -1://全部
                dateSelect = "全部";
                break;
            case 0x00://当月
                dateSelect = "当月";
                break;
            case 0x01://下月
                dateSelect = "下月";
                break;
            case 0x02://下季
                dateSelect = "下季";
                break;
            case 0x03://隔季
                dateSelect = "隔季";
                break;
        }
        dateText.setText(dateSelect);

        setupAdapter();
        requestList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning while hidden does not reload, which avoids a request for a list nobody sees.
        if(!isHidden()) {
            requestList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && selectedMenu != null) {
            requestList();
        }
    }

    private void setupAdapter() {
        listAdapter = new TypedListAdapter<StockInfo>(getActivity(), R.layout.ql_item_textview) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, StockInfo bean) {
                // Each row shows only the item's title field.
                holder.setText(R.id.tvContent, bean.title);
            }
        };
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Only a reply with what 100 and arg1 28 that carries a SelectionState replaces
                // the list. All other messages are ignored.
                if (msg.arg1 == 28) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState stock = (SelectionState) msg.obj;
                        listAdapter.replaceItems(stock.items);
                    }
                }
                break;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_subscribe://认购
                    // Each tab sets direction, updates both selection states and reloads, so
                    // exactly one tab stays highlighted.
                    direction = 0;
                    subscribeText.setSelected(true);
                    putText.setSelected(false);
                    requestList();
                    break;
                case R.id.tv_put://认沽
                    direction = 1;
                    subscribeText.setSelected(false);
                    putText.setSelected(true);
                    requestList();
                    break;
                case R.id.rl_market://市场
                    break;
                case R.id.rl_stock://标的
                    showStockDialog();
                    break;
                case R.id.rl_date://年月
                    showDateDialog();
                    break;
            }
        }
    };

    /**
     * 标的切换
     */
    private void showStockDialog() {
        // After initData the menu always holds at least the placeholder, so this return only
        // matters before initData has run.
        if (menuItems.size() == 0) return;
        // The popup is released and fetched again on each open, and the current menuItems and
        // listener are passed in each time.
        StockSelectDialog.releaseInstance();
        StockSelectDialog stockSelectPop = StockSelectDialog.getInstance(getActivity(), menuItems);
        stockSelectPop.selectLabel(selectedMenu.name);
        stockSelectPop.setOnMarketSelectListener(new StockSelectDialog.StockSelectListener() {
            @Override
            public void onMarketSelected(UnderlyingItem info) {
                selectedMenu = info;
                String menuName = info == null ? "" : info.name;
                stockText.setText(menuName);
                requestList();
            }
        });
        stockSelectPop.toggle(rootLayout);
    }

    /**
     * 日期切换
     */
    private void showDateDialog() {
        PeriodPickerPopup.release();
        PeriodPickerPopup periodPickerPopup = PeriodPickerPopup.getInstance(getActivity());
        // With dateType 0 (当月), item 1 is highlighted.
        periodPickerPopup.selectItem(dateType + 1);
        periodPickerPopup.setListener(new PeriodPickerPopup.OnPeriodSelectListener() {
            @Override
            public void onSelected(String text, int selectType) {
                // The picker's index is stored as a byte and sent as expiryDate in the next
                // request.
                dateType = (byte) selectType;
                dateText.setText(text);
                requestList();
            }
        });
        periodPickerPopup.show(rootLayout);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This maps the tapped row to an order. The contract code comes from title and the
            // name from code, and that name is what the quote request uses. optionType 0 becomes "C"
            // and anything else becomes "P".
            StockInfo stockInfo = listAdapter.getItem(position);
            StockOrder optionInfo = new StockOrder();
            optionInfo.code = stockInfo.title;
            optionInfo.market = stockInfo.market;
            optionInfo.name = stockInfo.code;
            optionInfo.remark = stockInfo.optionType == 0 ? "C" : "P";
            optionInfo.type = (byte) stockInfo.optionType;
            ContractSwitcher.getInstance().requestQuote(optionInfo.market, optionInfo.name);
            // The chosen contract is saved before result 989 is set and the activity finishes, so
            // it is already stored when the activity closes.
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(optionInfo));
            getActivity().setResult(989);
            getActivity().finish();
        }
    };

    /**
     * 请求T型报价表
     */
    private void requestList() {
        OptionQueryBean optionQueryVO = new OptionQueryBean();
        optionQueryVO.volatility = -1;
        optionQueryVO.activity = -1;
        optionQueryVO.sortCategory = (byte) SortTypeMapper.getSortType(188, true);
        optionQueryVO.filterFlag = 0x01;
        optionQueryVO.startPosition = 0x00;
        optionQueryVO.requestCount = -1;

        // Only these four fields follow the user's choices. The fields above stay the same on
        // every request.
        optionQueryVO.direction = direction;
        optionQueryVO.expiryDate = dateType;
        optionQueryVO.market = selectedMenu.market;
        optionQueryVO.code = selectedMenu.code;

        Logger.debug(TAG, optionQueryVO.toString());
        // The handler is attached before sending, so the reply reaches this fragment's
        // processMessage.
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendListRequest(app.mHqNet, optionQueryVO, new ArrayList());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageEvent event) {
        int what = event.getWhat();
        int arg3 = event.getArg3();
        // Events are passed on only while the fragment is visible. processMessage then still
        // requires what 100 and arg1 28.
        if (what == 0 && arg3 == 28 && isVisible()) {
            Message message = event.getMessage();
            processMessage(message);
        }
    }

    /**
     * 对菜单选项进行排序
     */
    private List<UnderlyingItem> sortMenuItems(List<UnderlyingItem> stockList) {
        // Valid items are sorted into four groups: flag 5 on market 1, other flag-5 items,
        // non-flag-5 on market 1, and the rest. Null items and items with empty names are dropped.
        // Item 159919 is held apart so it can be placed separately, and 510300 is also kept as a
        // reference.
        UnderlyingItem ETF50 = null, _510300 = null;
        List<UnderlyingItem> ETFs300 = new ArrayList<>(), SHstocks = new ArrayList<>(), ETFother = new ArrayList<>(), others = new ArrayList<>();
        if (stockList != null && stockList.size() > 0) {
            for (UnderlyingItem stock : stockList) {
                if (null != stock && !TextUtils.isEmpty(stock.name)) {
                    if (stock.flag == 5) {
                        if (stock.market == 1) {
                            ETFs300.add(stock);
                            if (stock.code.equals("510300")) {
                                _510300 = stock;
                            }
                        } else {
                            if (stock.code.equals("159919")) {
                                ETF50 = stock;
                            } else {
                                ETFother.add(stock);
                            }
                        }
                    } else {
                        if (stock.market == 1) {
                            SHstocks.add(stock);
                        } else {
                            others.add(stock);
                        }
                    }
                }
            }
        }
        // Sorting happens before the insert below, so 159919 lands just after 510300's sorted
        // position. For example, [A, 510300, B] becomes [A, 510300, 159919, B].
        Collections.sort(ETFs300);
        if (ETF50 != null) {
            if (_510300 != null) {
                int index = -1;
                // The loop keeps the last index whose code is 510300.
                for (int i = 0; i < ETFs300.size(); i++) {
                    UnderlyingItem stock = ETFs300.get(i);
                    if (null != stock && !TextUtils.isEmpty(stock.code) && TextUtils.equals("510300", stock.code)) {
                        index = i;
                    }
                }
                if (index != -1) {
                    if (index == ETFs300.size() - 1) {
                        ETFs300.add(ETF50);
                    } else {
                        ETFs300.add(index + 1, ETF50);
                    }
                }
            } else {
                // If 510300 is absent, 159919 joins the other-ETF group and is sorted along with
                // it.
                ETFother.add(ETF50);
            }
        }
        Collections.sort(SHstocks);
        Collections.sort(ETFother);
        Collections.sort(others);

        // The groups are joined in this fixed order: market-1 flag-5 items, other flag-5 items,
        // market-1 stocks, then everything else.
        List<UnderlyingItem> sortItems = new ArrayList<>();
        if (ETFs300.size() > 0) sortItems.addAll(ETFs300);
        if (ETFother.size() > 0) sortItems.addAll(ETFother);
        if (SHstocks.size() > 0) sortItems.addAll(SHstocks);
        if (others.size() > 0) sortItems.addAll(others);
        return sortItems;
    }
}
