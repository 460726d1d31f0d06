/*
 * Shows the user's option holdings as a list, lets one row be picked as the current contract, and
 * places close or open orders for a row through a presenter. The presenter supplies the column
 * titles, the column mapping and the rows; row taps mark a single row as connected, post a
 * HoldingEvent, save the contract as JSON and update the favourite flag on the side menu. The
 * entrust icon on a row opens a popup whose action (0 close, 1 open) is kept in pendingAction,
 * confirmed in a dialog, then sent through the presenter. Action 1 runs two legs in order, a close
 * then an open: tradeStep and resultList collect both outcomes before a single summary dialog is
 * shown.
 */
package com.sellalia.options.qqtrade.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.feng.skin.manager.loader.SkinManager;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.EntrustActionPopup;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.qqtrade.event.HoldingEvent;
import com.sellalia.options.qqtrade.presenter.QqPositionPresenter;
import com.sellalia.options.qqtrade.view.QqPositionView;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 持仓fragment
 */
public class PositionFragment extends BaseFragment implements QqPositionView {

    /**
     * Main text colour from the current skin, read once in initViews and used for cells of rows
     * that are not connected.
     */
    private int textColor;

    /**
     * Loading area that showLoading and hideLoading swap with the list.
     */
    protected RelativeLayout bufferLayout;
    protected ProgressBar progressBar;
    protected TextView resultText;

    /**
     * The four header title views, filled in order by showFieldTitles.
     */
    private List<TextView> fieldViews = new ArrayList<>();

    private static final String TAG = "PositionFragment";
    /**
     * Adapter index of the row marked connected, or -1 when none is; a tap on this index is
     * ignored.
     */
    private int selectedPosition = -1;

    /**
     * Maps each of the six row cells to an index into an item's loginTypes, so it needs at least
     * six entries before rows are bound.
     */
    protected List<Integer> columnIndexes = new ArrayList<>();
    private TypedListAdapter<LoginInfo> adapter = null;
    private ListView listView;

    private LoginInfo selectedItem = null;      //购买或出售的listItem
    /**
     * 0 for a single close, 1 for the two-leg close-then-open, -1 when no order flow is running;
     * it tells the entrust callbacks which flow a result belongs to.
     */
    private int pendingAction = -1;             //需要执行的操作
    /**
     * Set by the confirm dialogs to the price they display, so getOrderPrice returns the value the
     * user last confirmed.
     */
    private String orderPrice;                  //下单价格
    /**
     * 0 while the close leg of action 1 is pending, 1 while the open leg is; checkTradeStep resets
     * it to 0 after the second result.
     */
    private int tradeStep = 0;                  //当前执行的第几步交易流程

    /**
     * Result lines of the two legs of action 1, shown together and then cleared by checkTradeStep.
     */
    private List<String> resultList = new ArrayList<>();

    /**
     * Created on the first entrust tap and reused, with its listener set only once.
     */
    private EntrustActionPopup orderPopup = null;

    private QqPositionPresenter presenter = null;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_position;
    }

    @Override
    public void initViews() {
        textColor = SkinManager.getInstance().getColor(R.color.ql_text_main);

        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed1));
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed2));
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed3));
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed4));
        listView = (ListView) rootView.findViewById(R.id.listview);

        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        resultText = (TextView) rootView.findViewById(R.id.tv_result);
    }

    /**
     * The presenter is created here so onResume, onPause and the confirm listeners have one to
     * call; initAdapter then attaches the adapter and row click listener to the list.
     */
    @Override
    public void initData() {
        this.presenter = new QqPositionPresenter(this);
        presenter.loadData();
        initAdapter();
    }

    private void initAdapter() {
        adapter = new TypedListAdapter<LoginInfo>(context, R.layout.ql_item_listview_orderopen) {
            // The direction label is 备兑 when pageSize is 1, else 权利 when retryCount is 0, else 义务,
            // with yellow, up or down colours to match; a connected row instead gets white text on
            // a white-outline background and a red row background.
            @Override
            protected void bindViewHolder(AdapterViewHolder h, final LoginInfo item) {
                //持仓方向
                TextView textView = (TextView) h.findView(R.id.tv_ccfx);
                textView.setVisibility(View.VISIBLE);
                textView.setText(item.pageSize == 1 ? "备兑" : (item.retryCount == 0 ? "权利" : "义务"));
                textView.setTextColor(getResources().getColor(item.connected ? android.R.color.white : (item.pageSize == 1 ? R.color.ql_yellow : (item.retryCount == 0 ? R.color.ql_price_up : R.color.ql_price_down))));
                textView.setBackgroundResource(item.connected ? R.drawable.bg_rectangle_white : (item.pageSize == 1 ? R.drawable.bg_rectangle_yellow : (item.retryCount == 0 ? R.drawable.bg_rectangle_red : R.drawable.bg_rectangle_green)));
                List<TextView> filedViews = new ArrayList<>();

                filedViews.add((TextView) h.findView(R.id.tv_filed1));
                filedViews.add((TextView) h.findView(R.id.tv_filed2));
                filedViews.add((TextView) h.findView(R.id.tv_filed3));
                filedViews.add((TextView) h.findView(R.id.tv_filed4));
                filedViews.add((TextView) h.findView(R.id.tv_filed5));
                filedViews.add((TextView) h.findView(R.id.tv_filed6));

                int count = 0;
                for (TextView filedView : filedViews) {
                    // Cell count reads loginTypes at columnIndexes[count], so with columnIndexes
                    // [3,0,5,1,2,7] the first cell shows loginTypes[3]; an empty value is shown as
                    // blank.
                    String value = item.loginTypes.get(columnIndexes.get(count));
                    filedView.setText(TextUtils.isEmpty(value) ? "" : value);

                    // 第6列按涨跌着色
                    if (count == 5 && !TextUtils.isEmpty(value)) {
                        // The sixth cell is coloured as a change: "-0.25" gets the down colour,
                        // "0.25" the up colour, and a connected row overrides either with white.
                        filedView.setTextColor(value.contains("-") ? getResources().getColor(R.color.ql_price_down) : getResources().getColor(R.color.ql_price_up));
                        if (item.connected) {
                            filedView.setTextColor(getResources().getColor(android.R.color.white));
                        }
                    } else {
                        filedView.setTextColor(!item.connected ? textColor : getResources().getColor(android.R.color.white));
                    }
                    count++;
                }
                // A new listener per bind captures this row's item, so the popup always acts on
                // the row whose icon was tapped.
                h.findView(R.id.iv_entrust).setOnClickListener(new OnActionClickListener(item));
                h.findView(R.id.ll_group).setBackgroundColor(item.connected ? getActivity().getResources().getColor(R.color.bg_red) : Color.TRANSPARENT);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    private class OnActionClickListener implements View.OnClickListener {
        private LoginInfo item;

        public OnActionClickListener(LoginInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The tapped row becomes selectedItem before the popup opens, so the confirm dialogs
            // and the presenter work on it.
            selectedItem = item;
            if (orderPopup == null) {
                orderPopup = new EntrustActionPopup(context);
                orderPopup.setListener(popupActionListener);
            }
            orderPopup.bind(item);
            orderPopup.show(getActivity().findViewById(R.id.rg_btm));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so the presenter only
        // listens while the fragment is resumed.
        presenter.register();

        Logger.debug(TAG, "是否隐藏:" + isHidden());

        // Holdings are refreshed only when logged in to trading and the fragment is visible.
        if (app.isTradeLogin && !isHidden()) {
            presenter.queryHoldings();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.unregister();
    }

    @Override
    public void setQuoteFields(List<Integer> columnIndexes) {
        // The list is replaced, not copied; bindViewHolder reads it each time a row is bound.
        this.columnIndexes = columnIndexes;
    }

    @Override
    public LoginInfo getSelectedItem() {
        return selectedItem;
    }

    @Override
    public String getOrderPrice() {
        return orderPrice;
    }

    @Override
    public void showFieldTitles(List<String> titles) {
        // The i-th title goes to the i-th header view.
        int count = 0;
        for (String title : titles) {
            fieldViews.get(count).setText(title);
            count++;
        }
    }

    @Override
    public void showHoldings(List<LoginInfo> holdings) {
        // The items are replaced and selectedPosition is set to the row the loader marked as
        // connected (or -1), because the old index could point at a different row in the new
        // list, or past the end of it.
        selectedPosition = -1;
        // The first connected row wins, so if rows 2 and 4 are both connected, selectedPosition
        // becomes 2.
        for (int i = 0; i < holdings.size(); i++) {
            if (holdings.get(i).connected) {
                selectedPosition = i;
                break;
            }
        }
        adapter.replaceItems(holdings);
    }

    @Override
    public void onEntrustSuccess(String code) {
        // A single close reports its result directly and ends the flow by resetting pendingAction.
        if (pendingAction == 0) {
            showMessage("委托成功 委托编号:" + code);
            pendingAction = -1;
        } else if (pendingAction == 1) {
            // For action 1, step 0 is labelled as the close leg and step 1 as the open leg; with
            // retryCount 0 and code "123" step 0 adds "卖出平仓  委托编号:123".
            String action = tradeStep == 0 ? "平仓" : "开仓";
            String operate = selectedItem.retryCount == 0 ? "卖出" : "买入";
            resultList.add(operate + action + "  委托编号:" + code);
            checkTradeStep();
        }
    }

    @Override
    public void onEntrustFailed(String warning) {
        if (pendingAction == 0) {
            showMessage(warning);
            pendingAction = -1;
        } else if (pendingAction == 1) {
            String action = tradeStep == 0 ? "平仓" : "开仓";
            String operate = (selectedItem.retryCount == 0) ? "卖出" : "买入";
            resultList.add(operate + action + "委托失败:" + warning);
            checkTradeStep();
        }
    }

    @Override
    public void beginQuery() {
        // A modal loading dialog covers the order request, separate from the list-area loading
        // state below.
        showLoading("委托中，请稍后...");
    }

    @Override
    public void endQuery() {
        dismissLoading();
    }

    @Override
    public void showLoading() {
        // The list is hidden while the loading area shows, and hideLoading reverses both.
        bufferLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        bufferLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched by hide and show get no onResume, so a visible-again fragment
        // refreshes its holdings here.
        if (app.isTradeLogin && !hidden) {
            presenter.queryHoldings();
        }
    }

    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        switch (event.getCode()) {
            case 3:
                // Only code 3 with the payload "DisconnectQQSucceed" is handled; the holdings
                // query runs whenever that payload matches, and the inner condition decides only
                // whether to log.
                if (event.getPayload() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) event.getPayload())) {
                    if (app.isTradeLogin && !isHidden() && this.isResumed) {
                        Logger.error(TAG, "--->持仓");
                    }
                    presenter.queryHoldings();
                }

                break;
        }
    }

    @Override
    public void processMessage(Message msg) {}

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the row that is already connected does nothing, so no event is posted and
            // nothing is saved again.
            if (selectedPosition == position) {
                return;
            }
            LoginInfo item = adapter.getItem(position);

            EventBus.getDefault().post(new HoldingEvent(1, item));

            StockOrder stockOrder = new StockOrder();
            stockOrder.code = item.clientId;
            // The market byte is chosen from item.version: 0x12 when version is 1, otherwise 0x13.
            stockOrder.market = (byte) (item.version == 1 ? 0x12 : 0x13);
            stockOrder.name = item.accountName;
            stockOrder.remark = item.macAddress;
            stockOrder.max = item.pageSize;
            stockOrder.min = item.retryCount;
            // The chosen contract is saved as JSON under "hyinfo", replacing any earlier saved
            // contract.
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));

            //判断是否自选
            boolean isZx = false;
            // A row counts as a favourite when any saved favourite's name equals the row's
            // accountName.
            for (StockOrder tempOrder : app.mZxStockInfos) {
                if (TextUtils.equals(tempOrder.name, item.accountName)) {
                    isZx = true;
                    break;
                }
            }
            if (getActivity() instanceof SubMainActivity) {
                SubMainActivity activity = (SubMainActivity) getActivity();
                if (activity != null && activity.menuRightFragment != null) {
                    activity.menuRightFragment.setFavorite(isZx);
                }
            }

            //更新ui
            item.connected = true;
            // The old row is cleared so only one row stays connected, and the rebind repaints both
            // rows.
            if (selectedPosition != -1) {
                adapter.getItem(selectedPosition).connected = false;
            }
            selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    };

    private EntrustActionPopup.OnEntrustActionListener popupActionListener = new EntrustActionPopup.OnEntrustActionListener() {
        @Override
        public void onAction(int action) {
            // The action is stored before the dialog opens, so the later entrust callbacks know
            // which flow they are in.
            pendingAction = action;
            switch (action) {
                case 0:
                    showCloseConfirmDialog();
                    break;
                case 1:
                    showOpenConfirmDialog();
                    break;
            }
        }
    };

    //平仓确认
    private OrderConfirmDialog.ConfirmListener closeConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Close confirmation sends the order as is; open confirmation uses
            // confirmOrderWithCheck instead.
            presenter.confirmOrder();
        }
    };
    //开仓确认
    private OrderConfirmDialog.ConfirmListener openConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            presenter.confirmOrderWithCheck();
        }
    };

    /**
     * 平仓确认
     */
    private void showCloseConfirmDialog() {
        // With no selected item no dialog is shown and orderPrice keeps its previous value.
        if (selectedItem == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("order_name", "委托确认");
        ArrayList<String> content = new ArrayList<>();
        args.putStringArrayList("order_content", content);

        content.add("合约名称:" + selectedItem.clientId);
        content.add("合约代码:" + selectedItem.accountName);
        // The price comes from tradeDate when retryCount is 0, else tradeTime; if empty it falls
        // back to fundAccount, then serverIp.
        orderPrice = selectedItem.retryCount == 0 ? selectedItem.tradeDate : selectedItem.tradeTime;

        if (TextUtils.isEmpty(orderPrice)) {
            orderPrice = selectedItem.fundAccount;
        }
        if (TextUtils.isEmpty(orderPrice)) {
            orderPrice = selectedItem.serverIp;
        }

        content.add("委托价格:" + orderPrice);
        content.add("委托数量:" + selectedItem.channel);
        // A retryCount of 0 is shown as a sell-to-close, any other value as a buy-to-close.
        content.add("交易类型:" + (selectedItem.retryCount == 0 ? "卖出平仓" : "买入平仓"));

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.setConfirmListener(closeConfirmListener);
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * 开仓确认
     */
    private void showOpenConfirmDialog() {
        if (selectedItem == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("order_name", "委托确认");
        ArrayList<String> content = new ArrayList<>();
        args.putStringArrayList("order_content", content);

        content.add("合约名称:" + selectedItem.clientId);
        content.add("合约代码:" + selectedItem.accountName);
        orderPrice = selectedItem.retryCount == 0 ? selectedItem.tradeDate : selectedItem.tradeTime;

        if (TextUtils.isEmpty(orderPrice)) {
            orderPrice = selectedItem.fundAccount;
        }
        if (TextUtils.isEmpty(orderPrice)) {
            orderPrice = selectedItem.serverIp;
        }

        content.add("委托价格:" + orderPrice);
        content.add("委托数量:" + selectedItem.channel);
        content.add("交易类型:" + (selectedItem.retryCount == 0 ? "卖出平仓" : "买入平仓"));

        // A blank line separates the close leg above from the open leg below, matching the
        // close-then-open order of the two entrust steps.
        content.add(" ");
        content.add("合约名称:" + selectedItem.clientId);
        content.add("合约代码:" + selectedItem.accountName);
        // The same fallback runs again and yields the same price, so both legs show one price and
        // orderPrice keeps it.
        orderPrice = selectedItem.retryCount == 0 ? selectedItem.tradeDate : selectedItem.tradeTime;

        if (TextUtils.isEmpty(orderPrice)) {
            orderPrice = selectedItem.fundAccount;
        }
        if (TextUtils.isEmpty(orderPrice)) {
            orderPrice = selectedItem.serverIp;
        }

        content.add("委托价格:" + orderPrice);
        content.add("委托数量:" + selectedItem.channel);
        content.add("交易类型:" + (selectedItem.retryCount == 0 ? "卖出开仓" : "买入开仓"));
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.setConfirmListener(openConfirmListener);
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * 交易步骤检测
     */
    private void checkTradeStep() {
        try {
            // After the first result tradeStep becomes 1 and the open leg is previewed; after the
            // second it becomes 2, the summary of both results is shown, then the list, the step
            // and pendingAction are reset.
            tradeStep++;
            if (tradeStep == 2) {
                tradeStep = 0;
                new DialogUtils(context, "提示", "", resultList, true).show();
                resultList.clear();
                pendingAction = -1;
            } else if (tradeStep == 1) {
                presenter.previewOrder();
            }
        } catch (Exception e) {
            // On an exception the collected results are dropped and the error is logged.
            resultList.clear();
            Logger.error(TAG, e.toString());
        }
    }

}
