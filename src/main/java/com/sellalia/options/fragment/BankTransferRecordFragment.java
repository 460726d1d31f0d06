/*
 * Shows a table of bank transfer records whose columns come from the trade config file. loadConfig
 * reads one of two sections, picked by the "isBank" argument. From it, it takes the column names,
 * the column numbers and two function codes. initData builds the header cells and the adapter,
 * then requestTransfer sends a query over one of two trade connections. The connection depends on
 * the saved transfer type and the login state. A reply whose arg1 equals funcCode2 is turned into
 * rows, and every bound horizontal scroll view follows the one the user scrolls.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.BankTransferRecordAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.ExtraDataBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 银衍/银证转账记录查询
 */

public class BankTransferRecordFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {

    private static final String TAG = "BankQueryFragment1";

    private int dividerColor;
    private int textColor;

    private TextView nameText;
    private LinkageHScrollView scrollView;
    private ListView listView;
    private LinearLayout groupLayout;

    /**
     * Kept hidden until initData makes it visible, after the columns have been loaded.
     */
    private View itemView;

    private List<String> names;//名字集合
    private List<Integer> columnIds;//列的id
    /**
     * Holds one config column number per column, in the same order as names. loadConfig clears it
     * and refills it, and fillRows uses it to pick values out of each reply.
     */
    private List<Integer> columnKeys = new ArrayList<>();//列的索引key

    /**
     * Every scroll view registered through bindScrollView, so that scrolling one moves all the
     * others.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();//多个HScrollView

    private IniFile tradeCfg = null;
    private BankTransferRecordAdapter adapter;
    private List<ExtraDataBean> rows = new ArrayList<>();

    /**
     * 两个配置文件的section
     */
    private boolean isBank = true;//哪个section，默认是"opt_银衍操作记录"

    private int funcCode1 = 0;//func1中的第一个功能号
    private int funcCode2 = 0;//func1中的第二个功能号，也用于匹配返回消息

    /**
     * If the bundle lacks "isBank", getBoolean returns false and the stock-transfer section is
     * used. With no bundle at all, isBank stays true.
     */
    public static BankTransferRecordFragment newInstance(Bundle args) {
        BankTransferRecordFragment fragment = new BankTransferRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_bank_query;
    }

    @Override
    public void initViews() {
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);

        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        nameText.setBackgroundColor(dividerColor);

        scrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        bindScrollView(scrollView);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);

        listView = (ListView) rootView.findViewById(R.id.lv_query);
        itemView = rootView.findViewById(R.id.view_bank_list_item);
    }

    @Override
    public void initData() {
        loadConfig();

        itemView.setVisibility(View.VISIBLE);
        // Column 0 goes in the fixed nameText, so the scrolling header starts at index 1. Each
        // cell is a fifth of the screen wide, for example 216 px on a 1080 px screen. The later
        // setTextSize(14) is the size that applies.
        for (int i = 1; i < columnKeys.size(); i++) {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(names.get(i));
            textView.setTextColor(textColor);
            textView.setPadding(0, 15, 0, 15);
            textView.setTextSize(16);
            textView.setBackgroundColor(dividerColor);
            textView.setTextSize(14);
            groupLayout.addView(textView);
        }

        // names is empty when the section's cn is 0 or missing, and then the fixed name cell stays
        // blank.
        if (names != null && names.size() > 0) {
            nameText.setText(names.get(0));
            nameText.setTextSize(14);
        }

        // The adapter is set before requestTransfer, so fillRows has an adapter to hand rows to.
        adapter = new BankTransferRecordAdapter(getActivity(), screenWidth, columnKeys, this);
        listView.setAdapter(adapter);

        requestTransfer();
    }

    private void loadConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        if (getArguments() != null) {
            isBank = getArguments().getBoolean("isBank");
        }
        names = new ArrayList<>();
        columnIds = new ArrayList<>();
        columnKeys.clear();

        String sectionName = null;
        if (isBank) {
            sectionName = "opt_银衍操作记录";
        } else {
            sectionName = "opt_银证操作记录";
        }
        // If cn is missing it defaults to 0, which gives no columns at all.
        int cn = tradeCfg.getInt(sectionName, "cn", 0);//列数
        String func1 = tradeCfg.getString(sectionName, "func1", "");//功能
        // Per the field comments, comma field 1 of func1 is the first function code and field 2
        // the second one.
        funcCode1 = QuoteUtils.getIntField(func1, 1, ',');
        funcCode2 = QuoteUtils.getIntField(func1, 2, ',');

        for (int i = 1; i < cn + 1; i++) {
            String key = "c" + i;
            String value = tradeCfg.getString(sectionName, key, "");
            String orderName = QuoteUtils.getField(value, 1, ',');//列名
            // Field 1 of a "cN" value is the header text. The part of field 3 before ':' is the
            // record column number, so a third field of 5:8 gives orderNo 5.
            int orderNo = QuoteUtils.getIntField(QuoteUtils.getField(value, 3, ','), 1, ':');//列号

            names.add(orderName);
            columnKeys.add(orderNo);
        }
    }

    protected void requestTransfer() {
        // The handler is created lazily, because it must exist before it is attached to a
        // connection.
        if (handler == null) initHandler();

        String lastTransferType = app.spUtils.getString("transferType");
        TradeRecordBase trr = new TradeRecordBase();
        trr.orderId = 1;
        trr.errorCode = 0x14;
        // A request is sent only when the matching login flag is set and the saved type matches:
        // "transfer_type_qq" uses the qq connection and "transfer_type" uses the gp one. In any
        // other case nothing is sent and the list stays as it was.
        if (app.isTradeLogin && !android.text.TextUtils.isEmpty(lastTransferType) && "transfer_type_qq".equals(lastTransferType)) {
            // The handler is attached before sending, so the reply is delivered to this fragment's
            // processMessage.
            app.mTradeqqNet.setHandler(handler);
            trr.fundAccount = app.qqAccountInfo.basicInfo.accountId;
            trr.password = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendRequest(funcCode1, funcCode2, trr);
        } else if (app.isGpLogin && !android.text.TextUtils.isEmpty(lastTransferType) && "transfer_type".equals(lastTransferType)) {
            app.mTradegpNet.setHandler(handler);
            trr.fundAccount = app.gpAccountInfo.basicInfo.accountId;
            trr.password = app.gpAccountInfo.basicInfo.tradePassword;
            TradeRequests.queryRecords(app.mTradegpNet, trr, funcCode1, funcCode2);
        }
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Replies for other function codes, or with an object that is not a RecordTable2,
                // are ignored.
                if (msg.arg1 == funcCode2) {
                    if (msg.obj instanceof RecordTable2) {
                        RecordTable2 table = (RecordTable2) msg.obj;
                        fillRows(table);
                    }
                }
                break;
        }
    }

    /**
     * 填充数据
     */
    private void fillRows(RecordTable2 table) {
        // A reply that arrives after the fragment has been detached from its activity is dropped.
        if (getActivity() == null) return;
        rows.clear();
        int count = table.size();
        for (int i = 0; i < count; i++) {
            table.getTailInt(i);
            ExtraDataBean data = new ExtraDataBean();

            data.keyValues.clear();
            // Values are keyed by config column number, not by position. Two columns with the same
            // number share one entry, and the later put wins.
            for (int j = 0; j < columnKeys.size(); j++) {
                int col = columnKeys.get(j);
                data.keyValues.put(col, table.getString(col));
            }
            // rows is a field that is cleared before each reply is filled in, so a reply replaces
            // the earlier rows.
            rows.add(data);
        }
        adapter.setItems(rows);
    }

    public void bindScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        // Views are not de-duplicated, so binding the same view twice adds it twice.
        scrollViews.add(scrollView);
    }

    @Override
    public void onScrolled(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy) {

        for (LinkageHScrollView scrollViewItem : scrollViews) {
            // Only the other views are moved. The view that was scrolled already sits at x, y.
            if (scrollView != scrollViewItem) {
                scrollViewItem.smoothScrollTo(x, y);
            }
        }
    }
}
