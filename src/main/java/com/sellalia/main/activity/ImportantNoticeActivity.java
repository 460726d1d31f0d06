/*
 * Shows a three-tab notice screen. Tab 0 registers with a message server and renders the returned
 * notice text as HTML in a WebView. Tab 1 queries trade holdings, option positions and combo
 * positions, then lists permission notices. Tab 2 lists notices that NoticeManager builds locally.
 * The tab bar, with an animated cursor, calls loadTabData, which clears the shared lists and the
 * adapter and sends the first request of a chain. Replies reach processMessage (onEvent forwards
 * EventBus messages there), which dispatches on what and arg1 to parsers that fill the shared
 * lists and send follow-up requests.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.MultiItemTypeSupport;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.ComboItem;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.NameCountBean;
import com.sellalia.common.bean.NoticeItem;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportantNoticeActivity extends BaseActivity {
    private static final String TAG = "ImportantNoticeActivity";
    /**
     * Horizontal shift in pixels that centers the cursor image under the first tab; set by
     * initCursor.
     */
    private int cursorOffset = 0;
    private ImageView cursorView;
    /**
     * Width in dp subtracted from a tab's width before halving, to get cursorOffset.
     */
    private int cursorPaddingDp = 60;
    /**
     * Index of the checked tab; -1 until the first check, so the first cursor animation starts one
     * tab width to the left of tab 0.
     */
    private int selectedTab = -1;
    private int tabWidth = 0;
    private RadioGroup tabGroup;
    /**
     * The title count sets the tab width and the cursor math, and the radio button ids are the
     * indexes 0 to 2 that loadTabData switches on.
     */
    private String[] tabTitles = new String[]{"重要通告", "我的期权", " 全部 "};
    private TypedListAdapter<NoticeItem> noticeAdapter;
    private ProgressBar progressBar;
    private WebView webView;
    private ListView listView;
    /**
     * Set to 1 only by loadTabData for tab 1 and reset to -1 on every tab load; showNoticeList
     * ignores results unless it is 1, so replies arriving after leaving tab 1 do not overwrite
     * another tab's list.
     */
    private int requestState;
    /**
     * Rows from the 218 reply, rebuilt by onHoldingList and handed to NoticeManager once every
     * per-row 252 reply has arrived.
     */
    private List<LoginInfo> holdingList = new ArrayList<>();
    /**
     * One OptionInfo per 252 reply, in arrival order.
     */
    private List<OptionInfo> entrustList = new ArrayList<>();
    /**
     * Number of 252 replies still expected; onHoldingList sets it to the holdings row count and
     * the 252 branch decrements it, showing the list at 0.
     */
    private int pendingCount = -1;
    /**
     * Read from the login section of the ini file by requestFundInfo and reused by downloadFile,
     * so the file request relies on requestFundInfo having run first.
     */
    private int accountCode;
    private String noticeText;
    /**
     * Combo positions from the 114 reply; their names are filled in later from the 36/145 quote
     * reply by matching leg codes.
     */
    private List<ComboItem> noticeItems = new ArrayList<>();
    private NoticeManager noticeHelper;

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_notice);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("通告");
        tabGroup = (RadioGroup) findViewById(R.id.rl_notice_tab);
        cursorView = (ImageView) findViewById(R.id.iv_notice_cursor);
        listView = (ListView) findViewById(R.id.lv_notice_grid);
        listView.setDividerHeight(0);
        progressBar = (ProgressBar) findViewById(R.id.pb_notice_bar);
        webView = (WebView) this.findViewById(R.id.webview);
        noticeHelper = NoticeManager.getInstance(this);
        // Order matters: initAdapter must run before loadTabData, which clears noticeAdapter.
        // initTabs checks tab 0, and its listener also schedules loadTabData(0) 300 ms later, by
        // which time the adapter exists.
        initTabs();
        initCursor();
        // Prepares NoticeManager's database before any list is built from it.
        initNoticeData();
        initAdapter();
        loadTabData(0);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }

    /**
     * what 100 carries a result, with arg1 naming the request and, for some, arg2 a sub-code. what
     * 102 ends a pending tab 1 request with a placeholder row, or only hides the spinner for 116.
     * Other codes do nothing.
     */
    @Override
    public void processMessage(Message msg) {//处理网络返回数据
        Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 36) {
                    if (msg.arg2 == 145) {//获取股票名称
                        List<StockInfo> stocks = (List<StockInfo>) msg.obj;
                        // Each combo takes the name of every quote whose code equals its first
                        // leg, or else its second leg; when several match, the last one wins. Null
                        // lists and null entries are skipped.
                        for (ComboItem item : noticeItems) {
                            if (stocks != null) {
                                for (StockInfo stockInfo : stocks) {
                                    if (item != null && stockInfo != null && !TextUtils.isEmpty(stockInfo.code)) {
                                        if (!TextUtils.isEmpty(item.firstLegCode) && TextUtils.equals(stockInfo.code, item.firstLegCode)) {
                                            item.comboName = stockInfo.name;
                                        } else if (!TextUtils.isEmpty(item.secondLegCode) && TextUtils.equals(stockInfo.code, item.secondLegCode)) {
                                            item.comboName = stockInfo.name;
                                        }
                                    }
                                }
                            }
                        }
                        // Hands the named combos to NoticeManager; this path does not redraw the
                        // list.
                        noticeHelper.setComboItems(noticeItems);
                    }
                } else if (msg.arg1 == 114) {
                    // Only a RecordTable2 with sub-code 16 is parsed; anything else is ignored.
                    if (msg.arg2 == 16 && msg.obj instanceof RecordTable2) {
                        parseHoldingQuotes((RecordTable2) msg.obj);
                    }
                } else if (msg.arg1 == 218) {
                    //请求现货持仓列表
                    if (msg.obj instanceof RecordTable) {
                        onHoldingList((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 112) {
                    if (msg.obj instanceof RecordTable) {
                        Logger.warn(TAG, "145,112");
                        onRegisterResult((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 110) {
                    if (msg.obj instanceof RecordTable) {
                        Logger.warn(TAG, "145,110");
                        onFileInfo((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 111) {
                    if (msg.obj instanceof RecordTable) {
                        Logger.warn(TAG, "145,111");
                        onCachedText((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 226) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable trdQuery = (RecordTable) msg.obj;
                        // Builds one QueryRow per row from columns 20, 23 and 53, stores them and
                        // redraws the permission list; a zero-row reply stores an empty list.
                        List<QueryRow> items = new ArrayList<>();
                        int queryCount = trdQuery.size();
                        for (int j = 0; j < queryCount; j++) {
                            // getTailInt is called before the column reads of each row; its return
                            // value is not used.
                            trdQuery.getTailInt(j);
                            QueryRow queryRow = new QueryRow();
                            queryRow.name = trdQuery.getString(20);
                            queryRow.optionType = trdQuery.getString(23);
                            queryRow.code = trdQuery.getString(53);
                            items.add(queryRow);
                        }
                        noticeHelper.setMhqItems(items);
                        showNoticeList(100, noticeHelper.buildPermissionNoticeList(app.isTradeLogin));
                    }
                } else if (msg.arg1 == 252) {
                    if (msg.obj instanceof RecordTable) {
                        // Each 252 reply answers one holdings row sent by onHoldingList; the list
                        // is redrawn only when the count reaches 0, after the last reply.
                        pendingCount--;
                        RecordTable stock = (RecordTable) msg.obj;
                        OptionInfo code = new OptionInfo();
                        code.sector = stock.getString(20);
                        code.code = stock.getString(28);
                        code.name = stock.getString(29);
                        // An empty price column maps to 0 instead of reaching parseDouble, which
                        // throws on an empty string.
                        if (TextUtils.isEmpty(stock.getString(27))) {
                            code.price = 0d;
                        } else {
                            code.price = Double.parseDouble(stock.getString(27));
                        }
                        code.market = stock.getInt(7);
                        // Column 23 equal to "C" gives type 0; any other value, including empty,
                        // gives 1.
                        code.type = "C".equals(stock.getString(23)) ? 0 : 1;
                        entrustList.add(code);
                        Logger.info(code.toString());
                        if (pendingCount == 0) {
                            noticeHelper.setOptionItems(entrustList);
                            noticeHelper.setMqqItems(holdingList);
                            showNoticeList(100, noticeHelper.buildPermissionNoticeList(app.isTradeLogin));
                        }
                    }
                } else if (msg.arg1 == 116) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable innerTable = (RecordTable) msg.obj;
                        int rowSize = innerTable.size();
                        StringBuilder sb = new StringBuilder();
                        // Joins column 22 of all rows into one HTML string; for example, rows
                        // "<p>a", "b" and "</p>" give "<p>ab</p>".
                        for (int i = 0; i < rowSize; i++) {
                            innerTable.getTailInt(i);
                            sb.append(innerTable.getString(22));
                        }
                        // An empty result leaves the WebView as it was but still hides the
                        // spinner.
                        if (!TextUtils.isEmpty(sb)) {
                            //直接加载html文本内容
                            webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
                            webView.getSettings().setJavaScriptEnabled(true);
                            sb.setLength(0);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }
                break;
            case 102:
                // A failed request from the tab 1 chain, or the quote request, shows the
                // placeholder row; for the notice text (116) only the spinner is hidden.
                if (msg.arg1 == 218 || msg.arg1 == 252 || msg.arg1 == 226 || msg.arg1 == 36) {
                    showNoticeList(102, null);
                } else if (msg.arg1 == 116) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // EventBus delivers on the main thread, and the wrapped Message takes the same dispatch
        // path, so views are touched on the main thread.
        Message msg = event.getMessage();
        processMessage(msg);
    }

    /**
     * Rebuilds noticeItems from the combo-position table, numbering rows from 1, and asks for
     * quotes on one leg per combo so the 36/145 reply can name it.
     */
    private void parseHoldingQuotes(RecordTable2 trdQuery) {
        noticeItems.clear();
        List<StockInfo> codeList = new ArrayList<>();
        int queryCount = trdQuery.size();
        for (int j = 0; j < queryCount; j++) {
            trdQuery.getTailInt(j);
            ComboItem combo = new ComboItem();
            combo.index = j + 1;
            combo.comboName = trdQuery.getString(397);
            combo.market = trdQuery.getInt(22);
            combo.strategyCode = trdQuery.getString(1767);
            combo.firstLegSide = trdQuery.getInt(1770);
            combo.firstLegCode = trdQuery.getString(1769);
            combo.price = trdQuery.getString(1729);
            combo.firstLegFlag = trdQuery.getString(1727);
            combo.secondLegSide = trdQuery.getInt(1700);
            combo.secondLegCode = trdQuery.getString(1771);
            combo.amount = trdQuery.getString(1734);
            combo.secondLegFlag = trdQuery.getString(1732);
            combo.comboPrice = trdQuery.getString(212);
            combo.comboAmount = trdQuery.getString(1768);
            noticeItems.add(combo);
            StockInfo stockInfo = new StockInfo();
            // Quotes the first leg, or the second when the first code is empty.
            if (!TextUtils.isEmpty(combo.firstLegCode)) {
                stockInfo.code = combo.firstLegCode;
            } else {
                stockInfo.code = combo.secondLegCode;
            }
            // Market 1 maps to 18, 2 maps to 19 and other values pass through; for example, market
            // 2 requests quotes with market byte 19.
            stockInfo.market = (byte) (combo.market == 1 ? 18 : (combo.market == 2 ? 19 : combo.market));
            codeList.add(stockInfo);
        }
        requestQuotes(codeList);
    }

    /**
     * Status 102 appends one placeholder row to what is shown; any other status replaces all rows
     * with list. The spinner is hidden only when requestState is 1.
     */
    private void showNoticeList(int status, List list) {
        if (requestState == 1) {
            if (status == 102) {
                noticeAdapter.addItem(new NoticeItem(false, "无相关数据", true));
            } else {
                noticeAdapter.replaceItems(list);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Fixed when the listener is created, as screen width divided by the tab count.
         */
        private int itemWidth = screenWidth / tabTitles.length;

        @Override
        public void onCheckedChanged(RadioGroup group, final int checkedId) {
            // Slides the cursor from the old tab to the new one. With a 1080 px screen and 3 tabs
            // (360 px each), moving from tab 0 to tab 2 animates from 0 to 720 px; fill-after
            // keeps the cursor at the end.
            Animation animation = new TranslateAnimation(itemWidth * selectedTab, itemWidth * checkedId, 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);
            // The data loads 300 ms later, matching the animation. selectedTab is updated at once,
            // so the next animation starts from this tab.
            if (selectedTab != checkedId) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTabData(checkedId);
                    }
                }, 300);
                selectedTab = checkedId;
            }
        }
    }

    /**
     * Adds one RadioButton per title with its index as the view id, so checkedId equals the tab
     * index. Each button gets an equal share of the screen width and full height (-1 is
     * MATCH_PARENT), and the transparent button drawable leaves only the text.
     */
    private void initTabs() {
        ColorStateList cslist = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int count = tabTitles.length;
        for (int i = 0; i < count; i++) {
            RadioButton radioBtn = new RadioButton(context);
            radioBtn.setId(i);
            radioBtn.setButtonDrawable(android.R.color.transparent);
            radioBtn.setGravity(Gravity.CENTER);
            radioBtn.setText(tabTitles[i]);
            radioBtn.setTextColor(cslist);
            radioBtn.setTextSize(18);
            tabGroup.addView(radioBtn, screenWidth / count, -1);
        }
        // The listener is attached before selectTab(0), so checking tab 0 animates the cursor and
        // schedules its load.
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        selectTab(0);
    }

    public void selectTab(int position) {
        // Does nothing before initTabs has found the group, or when position has no child, since
        // getChildAt then returns null.
        if (tabGroup == null) {
            return;
        }
        View view = tabGroup.getChildAt(position);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    private void initCursor() {
        tabWidth = screenWidth / tabTitles.length;
        // Centers the cursor image in the first tab; for example, a 1080 px screen gives tabWidth
        // 360, and if 60 dp is 180 px then cursorOffset is (360 - 180) / 2 = 90.
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorPaddingDp)) / 2.0f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);
    }

    private void loadTabData(int position) {
        // Resets the shared lists, the adapter and requestState before starting the tab's request
        // chain; only tab 1 sets requestState to 1.
        holdingList.clear();
        entrustList.clear();
        noticeAdapter.clearItems();
        requestState = -1;
        switch (position) {
            case 0:
                List<String> serverAddr = app.spUtils.getList("addr_message");
                // With no stored message server addresses, only the empty WebView is shown and
                // nothing is sent.
                if (serverAddr == null || serverAddr.isEmpty()) {
                    setViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                    return;
                }
                // The arguments are spinner, WebView and list, in that order.
                setViewVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                // Connects the message network before registering; the 112 reply starts the 110
                // then 111 chain.
                app.initMessageNet(serverAddr);
                registerNoticeServer();
                break;
            case 1:
                requestState = 1;
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
                loadHoldingData();
                break;
            case 2:
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
                // Tab 2 needs no network: the list comes from NoticeManager and the spinner is
                // hidden at once.
                noticeAdapter.replaceItems(noticeHelper.buildNoticeList());
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void setViewVisibility(int pbStatus, int webStatus, int lvStatus) {
        progressBar.setVisibility(pbStatus);
        webView.setVisibility(webStatus);
        listView.setVisibility(lvStatus);
    }

    private void downloadFile(NameCountBean info) {
        app.mMessageNet.setHandler(handler);
        String filedName = info.name;
        // The file is requested only when the file-info count is 0; any other count sends nothing
        // and leaves the spinner as it is.
        if (info.count == 0) {
            QuoteRequests.requestFile(app.mMessageNet, filedName, accountCode);
            Logger.info(TAG, "正在发送145,111 filedName: " + filedName + " qsdm: " + accountCode);
        }
    }

    private void requestFundInfo() {
        app.mMessageNet.setHandler(handler);
        // Defaults to 0 when the login section has no qsdm entry.
        accountCode = app.getMIniFile().getInt("login", "qsdm", 0);
        QuoteRequests.requestFileInfo(app.mMessageNet, accountCode);
        Logger.info(TAG, "正在发送145,110 qsdm: " + accountCode);
    }

    private void initNoticeData() {
        noticeHelper.initDatabase();
    }

    private void initAdapter() {
        // Rows with isTitle use the title layout and type 1; all others use the content layout and
        // type 2.
        MultiItemTypeSupport<NoticeItem> multiTypeSupport = new MultiItemTypeSupport<NoticeItem>() {
            @Override
            public int getLayoutId(int itemType, NoticeItem codeItem) {
                if (codeItem.isTitle) {
                    return R.layout.ql_item_notice_title;
                }
                return R.layout.ql_item_opquery_content;
            }

            @Override
            public int getTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position, NoticeItem item) {
                return item.isTitle ? 1 : 2;
            }
        };
        noticeAdapter = new TypedListAdapter<NoticeItem>(this, multiTypeSupport) {

            @Override
            protected void bindViewHolder(AdapterViewHolder holder, NoticeItem item) {
                // Picks the text view by the holder's layout id, matching the layouts chosen
                // above.
                if (holder.layoutId == R.layout.ql_item_notice_title) {
                    holder.setText(R.id.tv_notice_title, item.text);
                } else if (holder.layoutId == R.layout.ql_item_opquery_content) {
                    holder.setText(R.id.tv_label, item.text);
                }
            }
        };
        listView.setAdapter(noticeAdapter);
    }

    private void loadHoldingData() {
        // When logged in to trading, sends three separate queries whose replies (218, 226, 114)
        // are each handled in their own branch; otherwise shows the logged-out permission list
        // directly.
        if (app == null || app.isTradeLogin) {
            queryStockHoldings();
            queryOptionPositions();
            requestTradeInfo();
        } else {
            noticeAdapter.replaceItems(noticeHelper.buildPermissionNoticeList(app.isTradeLogin));
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 985 re-sends the same three tab 1 queries.
        if (resultCode == 985) {
            queryStockHoldings();
            queryOptionPositions();
            requestTradeInfo();
        }
    }

    private void requestQuotes(List<StockInfo> infos) {
        // The quote connection's handler is pointed at this activity first, so the 36 reply is
        // handled here.
        app.mHqNet.setHandler(handler);
        List<Integer> fields = new ArrayList<>();
        fields.add(10);
        fields.add(30);
        fields.add(19);
        fields.add(11);
        fields.add(5);
        fields.add(3);
        fields.add(4);
        fields.add(32);
        fields.add(9);
        fields.add(2);
        fields.add(170);
        fields.add(188);
        fields.add(72);
        fields.add(73);
        fields.add(163);
        fields.add(189);
        QuoteRequests.sendCodeList(app.mHqNet, infos, fields);
    }

    /**
     * 个股持仓查询
     */
    public void queryStockHoldings() {
        // Exceptions, for example from missing account info, are printed and swallowed, so no 218
        // reply follows.
        try {
            Logger.info(TAG, "[146,218] 个股持仓查询");
            app.mTradeqqNet.setHandler(handler);
            StockItem stockItem = new StockItem();
            stockItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
            stockItem.password = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendRequest218(stockItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestTradeInfo() {
        GroupDepositBean depositBean = new GroupDepositBean();
        depositBean.zjzh = app.qqAccountInfo.basicInfo.accountId;
        depositBean.password = app.qqAccountInfo.basicInfo.tradePassword;
        // Sends the combo-position query, answered by 114, with an empty combo code.
        depositBean.comboCode = "";
        //设置handler，接收下面返回的数据
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendPacket114(depositBean);
    }

    public void queryOptionPositions() {
        try {
            //更新Handler
            app.mTradeqqNet.setHandler(handler);
            TradeRecordBase stockItem = new TradeRecordBase();
            stockItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
            stockItem.password = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendRequest226(stockItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerNoticeServer() {
        // On a send exception the spinner is hidden and the tab 0 chain stops.
        try {
            app.mMessageNet.setHandler(handler);
            QuoteRequests.registerMessageServer(app.mMessageNet);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void requestTradeQuery(int version, String accountName, String sno) {
        app.mTradeqqNet.setHandler(handler);
        // One query per holdings row; each reply is handled in the 252 branch.
        app.mTradeqqNet.sendRequest252(app.qqAccountInfo.basicInfo.accountId, version, accountName, sno);
    }

    private void onRegisterResult(RecordTable registerResult) {
        // Column 25 equal to 1 continues the chain, 0 only logs, and other values do nothing.
        int result = registerResult.getInt(25);
        if (1 == result) {
            Logger.info(TAG, "注册文本资讯服务器成功");
            requestFundInfo();
        } else if (result == 0) {
            Logger.warn(TAG, "注册文本资讯服务器失败");
        }
    }

    private void onCachedText(RecordTable table) {
        // Prefers the text stored under MESSAGE in shared preferences; only when that is empty
        // does it load the reply table's toString output as HTML.
        noticeText = app.spUtils.getString("MESSAGE");
        Logger.info(TAG, "已获取到文本数据: " + noticeText);
        if (TextUtils.isEmpty(noticeText)) {
            noticeText = table.toString();
        }
        webView.loadDataWithBaseURL(null, noticeText, "text/html", "utf-8", null);
        progressBar.setVisibility(View.GONE);
    }

    private void onFileInfo(RecordTable fileInfo) {
        NameCountBean info = new NameCountBean();
        info.name = fileInfo.getString(20);
        info.count = fileInfo.getInt(21);
        Logger.info(TAG, "fileInfo.fileName: " + info.name + " fileInfo.fileType:" + info.count);
        // An empty file name ends the chain here.
        if (!TextUtils.isEmpty(info.name)) {
            downloadFile(info);
        }
    }

    /**
     * 持仓列表
     */
    public void onHoldingList(RecordTable fundTable) {
        holdingList.clear();
        List<StockInfo> codeList = new ArrayList<>();
        int count = fundTable.size();
        // pendingCount is set to the row count before any follow-up is sent, so the 252 branch
        // knows how many replies to wait for; zero rows show the placeholder at once.
        pendingCount = count;
        if (count < 1) {
            try {
                showNoticeList(102, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            for (int i = 0; i < count; i++) {
                fundTable.getTailInt(i);
                LoginInfo info = new LoginInfo();
                info.version = fundTable.getInt(7);//帐户市场
                info.salt = fundTable.getString(5);
                info.pageSize = fundTable.getInt(28);
                info.accountName = fundTable.getString(20);
                info.clientId = fundTable.getString(22).trim();
                info.protocol = fundTable.getString(46);
                holdingList.add(info);
                Logger.info(TAG, "持仓列表:" + info.version + "," + info.salt + "," + info.accountName + "," + info.clientId + "," + info.protocol);
                StockInfo stockInfo = new StockInfo();
                // Account market 1 maps to quote market 18 and 2 to 19; other values leave market
                // unset.
                if (info.version == 1) {
                    stockInfo.market = 18;
                } else if (info.version == 2) {
                    stockInfo.market = 19;
                }
                stockInfo.code = fundTable.getString(20);
                codeList.add(stockInfo);
                // Holdings are pushed to NoticeManager after each row, and again when the last 252
                // reply arrives.
                noticeHelper.setMqqItems(holdingList);
                requestTradeQuery(info.version, info.accountName, info.salt);
            }
        }
    }
}
