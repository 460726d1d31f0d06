/*
 * Lists the stock orders that can still be cancelled, and sends a cancel for the order the user
 * confirms. initData builds a header row from the trade config, then asks the trade connection for
 * the order list with command 7. processMessage receives the reply, and onWithdrawData turns each
 * row into a QueryRow for a new HistoryQueryAdapter. showCancelConfirm and showConfirmDialog show
 * the order's details, and on OK cancelOrder sends the cancel; its reply (arg1 28) closes the
 * dialog and queries again after one second. onScrolled keeps the header and any other bound
 * scroll views at the same horizontal offset.
 */
package com.sellalia.stock.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.adapter.HistoryQueryAdapter;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 股票撤单 fragment
 */
public class StockWithdrawFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener  {
    private static final String TAG = StockWithdrawFragment.class.getSimpleName();

    public static StockWithdrawFragment newInstance(Bundle bundle) {
        StockWithdrawFragment fragment = new StockWithdrawFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private ListView stockListView;//委托和查询页面，展现列表数据的 ListView
    private LinkageHScrollView headerScrollView;//横向滚动条：表头布局
    private LinearLayout groupLayout;//横向布局的:表头
    private int textColor,dividerColor;

    /**
     * Every view passed to bindScrollView; onScrolled keeps all of them at one horizontal offset.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();//联动视图引用列表
    /**
     * Table column ids, one per header cell in order; onWithdrawData reads positions 0 to 10, so
     * at least 11 entries are needed.
     */
    private List<Integer> columnIndexes = new ArrayList<>();//Int数组 属性顺序以及要显示的属性(可变)
    private List<QueryRow> withdrawOrders = new ArrayList<>();//可撤单的委托列表(可变)

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_withdraw;
    }

    @Override
    public void initViews() {
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
        View colorView = rootView.findViewById(R.id.tv_name);
        colorView.setBackgroundColor(dividerColor);

        //横向滚动的表头区域
        headerScrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        // Registered so the header scrolls together with the other bound views.
        bindScrollView(headerScrollView);

        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        stockListView = (ListView) rootView.findViewById(R.id.lv_stock_grid);
    }

    @Override
    public void initData() {
        IniFile config = app.getTradeCfg();
        int gpColumnCount = config.getInt("tra_股票撤单信息", "cn", 0);

        // Starts at 1, so entries c2..cN are read and c1 is skipped: with cn = 12 that gives 11
        // columns, exactly the positions onWithdrawData reads.
        for (int i = 1; i < gpColumnCount; i++) {
            String cfg = config.getString("tra_股票撤单信息", "c" + (i + 1), "");

            String field = QuoteUtils.getField(cfg, 1, ',');
            String ordinal = QuoteUtils.getField(cfg, 3, ',');
            int columnIndex = QuoteUtils.getIntField(ordinal, 1, ':');
            columnIndexes.add(columnIndex);

            TextView textView = new TextView(context);
            // Each header cell is a fifth of the screen wide, e.g. 216 px on a 1080 px screen, so
            // five columns fit and the rest come into view by scrolling.
            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, FrameLayout.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(field);
            textView.setTextColor(textColor);
            textView.setPadding(0, 15, 0, 15);
            textView.setBackgroundColor(dividerColor);
            groupLayout.addView(textView);
        }

        // Sent only after columnIndexes is filled, because the reply is parsed with it.
        queryOrders();
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case -100:
                // obj holds the text, which is shown as is.
                showMessage((String) msg.obj);
                break;
            case 100:
                // arg1 7 is the reply to the query sent with code 7 in queryOrders. arg1 28 is
                // handled as the reply to a cancel.
                if(msg.arg1 == 7){//获取该査询当前委托状态下的委托
                    if (msg.obj instanceof RecordTable) {
                        RecordTable table = (RecordTable) msg.obj;
                        onWithdrawData(table);
                    }
                }else if(msg.arg1 == 28){
                    if (msg.obj instanceof RecordTable) {
                        RecordTable table = (RecordTable) msg.obj;
                    }
                    // The toast shows whatever obj holds; the dialog from showConfirmDialog stays
                    // open until this reply, so it is still set here.
                    Toast.makeText(context, "撤单成功", Toast.LENGTH_LONG).show();
                    dialog.cancel();
                    // A new Handler binds to the thread running processMessage; after 1000 ms the
                    // list is queried again, so the cancelled order drops out.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            queryOrders();
                        }
                    }, 1000);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    // the server answers an empty list with this text: no order is left to cancel
                    if (((String) msg.obj).contains("结果集没有记录")) {
                        // An empty table clears the list and sets an adapter with no rows.
                        onWithdrawData(new RecordTable());
                    } else {
                        showMessage((String) msg.obj);
                    }
                }
                break;
        }
    }

    public void bindScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }

    @Override
    public void onScrolled(LinkageHScrollView scrollViewChanged, int x, int y, int oldX, int oldY) {
        // Copies the moved view's offset onto every other bound view; the moved view itself is
        // skipped, so it is not scrolled a second time.
        for (LinkageHScrollView scrollView : scrollViews) {
            if (scrollViewChanged == scrollView)
                continue;
            scrollView.smoothScrollTo(x, y);
        }
    }

    private void queryOrders() {
        // The handler is set before sending, so the reply arrives in processMessage with arg1 7.
        app.mTradegpNet.setHandler(handler);
        StockItem gp = new StockItem();
        gp.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        gp.password = app.gpAccountInfo.basicInfo.tradePassword;
        app.mTradegpNet.sendStockCommand(gp, 7);
    }

    /**
     * 发送撤单请求
     */
    public void cancelOrder(QueryRow queryRow) {
        Logger.info(TAG, "[146,10] 查询股票持仓");
        app.mTradegpNet.setHandler(handler);
        OrderRequest dt = new OrderRequest();
        dt.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        dt.password = app.gpAccountInfo.basicInfo.tradePassword;
        dt.account = queryRow.holderAccount;
        dt.market = queryRow.market;
        // The order's entrustNo is sent in the status field; the reply comes back as what 100 with
        // arg1 28.
        dt.status = queryRow.entrustNo;
        dt.orderNo = queryRow.orderNo;
        app.mTradegpNet.sendOrderQuery(dt);
    }

    public void onWithdrawData(RecordTable table) {
        // Cleared first, so each reply replaces the list instead of adding to it.
        withdrawOrders.clear();
        int atomCount = table.size();
        for (int i = 0; i < atomCount; i++) {
            // The reads below take a column id but no row; this call with i comes before them for
            // each row.
            table.getTailInt(i);
            QueryRow entrustInfo = new QueryRow();
            // Fixed column ids, read for every row whatever the config lists.
            entrustInfo.column26 = table.getString(26);
            entrustInfo.column33 = table.getString(33);
            entrustInfo.column46 = table.getString(46);
            entrustInfo.column43 = table.getString(43);
            entrustInfo.column42 = table.getString(42);
            entrustInfo.column69 = table.getString(69);
            entrustInfo.column25 = table.getString(25);
            entrustInfo.column23 = table.getString(23);
            entrustInfo.column24 = table.getString(24);
            entrustInfo.orderNo = table.getString(35);
            entrustInfo.market = table.getInt(7);
            entrustInfo.stockName = table.getString(9);
            entrustInfo.stockCode = table.getString(8);

            // Configured columns in header order: position 0 holds the id from c2, and position 10
            // the id from c12.
            entrustInfo.entrustType = table.getString(columnIndexes.get(0));//委托类别
            entrustInfo.entrustPrice = table.getString(columnIndexes.get(1));//委托价格
            entrustInfo.quantity = table.getString(columnIndexes.get(2));//委托数量
            entrustInfo.dealPrice = table.getString(columnIndexes.get(3));
            entrustInfo.dealQuantity = table.getInt(columnIndexes.get(4));
            entrustInfo.entrustStatus = table.getString(columnIndexes.get(5));//委托状态
            entrustInfo.entrustDate = table.getString(columnIndexes.get(6));
            entrustInfo.entrustTime = table.getString(columnIndexes.get(7));
            entrustInfo.entrustNo = table.getString(columnIndexes.get(8));//委托编号
            entrustInfo.holderAccount = table.getString(columnIndexes.get(9));// 股东账号
            entrustInfo.errorMessage = table.getString(columnIndexes.get(10));

            withdrawOrders.add(entrustInfo);
        }
        // A fresh adapter for each reply, given this fragment and the same column ids, so its
        // cells line up with the header.
        HistoryQueryAdapter mAdapter = new HistoryQueryAdapter(getActivity(), screenWidth, columnIndexes, this);
        stockListView.setAdapter(mAdapter);
        mAdapter.setItems(withdrawOrders);
    }

    public void showCancelConfirm(QueryRow bean) {
        // Nine lines of order details; the fund account comes from the app, the rest from the row.
        ArrayList<String> messages = new ArrayList<>();
        messages.add("资金账号：" + app.gpAccountInfo.basicInfo.accountId);
        messages.add("股东账号：" + bean.holderAccount);
        messages.add("委托编号：" + bean.entrustNo);
        messages.add("委托状态：" + bean.entrustStatus);
        messages.add("证券代码：" + bean.stockCode);
        messages.add("证券名称：" + bean.stockName);
        messages.add("委托类别：" + bean.entrustType);
        messages.add("委托价格：" + bean.entrustPrice);
        messages.add("委托数量：" + bean.quantity);

        showConfirmDialog("委托撤单", "您确定要撤单吗？", messages, bean);
    }

    public void showConfirmDialog(String title, String content, ArrayList<String> messages, QueryRow bean) {
        // Any dialog still showing is closed and dropped, so only one confirm dialog exists at a
        // time.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog.dismiss();
            dialog = null;
        }
        dialog = new DialogUtils(context, title, content, messages, false);
        dialog.show();
        dialog.setonClick(new IClickCallBack() {
            @Override
            public void onClickOk() {
                // The dialog stays open here; the cancel reply in processMessage closes it.
                cancelOrder(bean);
            }

            @Override
            public void onClickCancel() {
                dialog.dismiss();
            }
        });
    }
}
