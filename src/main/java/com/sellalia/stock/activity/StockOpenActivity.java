/*
 * Shows the account's stock positions as a list with a per-row action panel, above a three-page
 * pager built from the StockItem extras. queryPositions sends the request, and the reply reaches
 * processMessage, which turns each record row into a StockItem using column indexes read once from
 * the trade config. It then stores the list in app.lstStock and passes it to showPositions, which
 * copies each item into a LoginInfo row and rebuilds the adapter. selectedIndex and each row's
 * connected flag together decide which row shows its panel. The buy, sell and quote buttons store
 * the row as JSON and open SubMainActivity.
 */
package com.sellalia.stock.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountEntry;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.stock.fragment.StockHkFragment;
import com.sellalia.stock.fragment.StockRmbFragment;
import com.sellalia.stock.fragment.StockUsFragment;
import com.sellalia.utils.ParseUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock positions screen.
 */
public class StockOpenActivity extends BaseActivity {

    private ListView listView;
    private ViewPager viewPager;
    private ViewGroup indicatorGroup;
    /**
     * Static, so it is shared by every instance. The shown code never assigns it, so
     * queryPositions sends its default 0 as the level.
     */
    private static int requestType;
    List<Fragment> fragments;
    private ImageView indicatorView;
    /**
     * Holds one dot per pager page. Index 0 starts selected, and onPageSelected keeps exactly one
     * dot selected.
     */
    private ImageView[] indicators;
    private IniFile tradeCfg;
    /**
     * Column indexes into the position record, read from the trade config in loadColumnIndexes;
     * slots 0..7 are used in processMessage.
     */
    private int[] columnIndexes;

    private TypedListAdapter<LoginInfo> adapter;
    /**
     * The rows the adapter shows. showPositions refills this list, and PositionClickListener
     * changes entries in place and then passes the same list back to the adapter.
     */
    private List<LoginInfo> positionItems = new ArrayList<LoginInfo>();
    /**
     * The list position of the last clicked row, or -1 for none. It is reset to -1 on every
     * resume.
     */
    private int selectedIndex = -1;
    private StockItem stockRmb;
    private StockItem stockUs;
    private StockItem stockHk;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_stock_open);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("\u80a1\u7968\u6301\u4ed3");
        listView = (ListView) findViewById(R.id.lv_stock_grid);
        viewPager = (ViewPager) findViewById(R.id.myPager);
        indicatorGroup = (ViewGroup) this.findViewById(R.id.viewGroup);
        // Loaded once per instance; later resumes reuse the same indexes.
        if (columnIndexes == null) {
            columnIndexes = loadColumnIndexes();
        }
    }

    @Override
    protected void initLogic() {
        // Sends the positions request before the pager is set up; the reply arrives later through
        // the handler.
        queryPositions();
        fragments = new ArrayList<Fragment>();
        // Each page fragment gets the matching StockItem read in initLayout, so initLayout must
        // have run first. A missing extra passes null.
        StockRmbFragment rmbFragment = StockRmbFragment.newInstance(stockRmb);
        StockUsFragment usFragment = StockUsFragment.newInstance(stockUs);
        StockHkFragment hkFragment = StockHkFragment.newInstance(stockHk);
        fragments.add(rmbFragment);
        fragments.add(usFragment);
        fragments.add(hkFragment);
        indicators = new ImageView[3];

        for (int i = 0; i < indicators.length; i++) {
            // Each dot is 15 by 15 pixels with a 15-pixel gap on its right; LayoutParams sizes are
            // in pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            params.setMargins(0, 0, 15, 0);
            indicatorView = new ImageView(this);
            indicatorView.setLayoutParams(params);

            indicators[i] = indicatorView;
            if (i == 0) {
                indicators[i].setBackgroundResource(R.mipmap.label_circle_select);
            } else {
                indicators[i].setBackgroundResource(R.mipmap.label_circle_normal);
            }
            indicatorGroup.addView(indicators[i]);
        }

        viewPager.setAdapter(new StockPagerAdapter(fragments, getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every pass re-marks the selected dot and clears the others, so after the loop
                // only indicators[position] shows as selected.
                for (int i = 0; i < indicators.length; i++) {
                    indicators[position].setBackgroundResource(R.mipmap.label_circle_select);
                    if (position != i) {
                        indicators[i].setBackgroundResource(R.mipmap.label_circle_normal);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        stockRmb = (StockItem) intent.getSerializableExtra("TradeStock_Stock");
        stockUs = (StockItem) intent.getSerializableExtra("TradeStock_Stock_US");
        stockHk = (StockItem) intent.getSerializableExtra("TradeStock_Stock_HK");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen closes any open row and reloads the list.
        selectedIndex = -1;
        queryPositions();
    }

    @Override
    public void processMessage(Message msg) {
        Logger.info("StockOpenActivity", "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            // Carries text in obj, which is shown as is.
            case -100:
                showMessage((String) msg.obj);
                break;
            // Only arg1 10 with a RecordTable is handled as the positions result; for other arg1
            // values only the loading view is closed.
            case 100: {
                dismissLoading();
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable mStocksDetail = (RecordTable) msg.obj;
                        StockItem stockItem;
                        int nStocks;
                        if (mStocksDetail != null) {
                            // Builds one StockItem per row. Columns 1, 7, 8 and 23 are fixed, and
                            // the rest come from columnIndexes slots 0 to 7, so the config must
                            // list at least eight columns or indexing throws.
                            nStocks = mStocksDetail.size();
                            List<StockItem> lstStock = new ArrayList<StockItem>();
                            for (int i = 0; i < nStocks; i++) {
                                stockItem = new StockItem();
                                // Called with the row number before that row's columns are read.
                                mStocksDetail.getTailInt(i);
                                stockItem.code = mStocksDetail.getString(1);
                                stockItem.name = mStocksDetail.getString(columnIndexes[0]);
                                stockItem.quantity = mStocksDetail.getString(columnIndexes[4]);
                                stockItem.statusText = mStocksDetail.getString(columnIndexes[7]);
                                stockItem.market = mStocksDetail.getString(23);
                                stockItem.type = mStocksDetail.getInt(7);
                                stockItem.accountName = mStocksDetail.getString(8);
                                stockItem.currentPrice = mStocksDetail.getString(columnIndexes[1]);
                                stockItem.costPrice = mStocksDetail.getString(columnIndexes[2]);
                                stockItem.marketValue = mStocksDetail.getString(columnIndexes[3]);
                                stockItem.profitRate = mStocksDetail.getString(columnIndexes[6]);
                                stockItem.availableQuantity = mStocksDetail.getInt(columnIndexes[5]);
                                lstStock.add(stockItem);
                            }
                            // Replaces any earlier list on the shared app object.
                            app.lstStock = lstStock;
                        }
                        // An empty reply clears the list on screen; nothing is shown if
                        // app.lstStock was never set.
                        if (app.lstStock != null) {
                            showPositions(app.lstStock);
                        }

                    }
                }
                break;
            }

            case 102:
                if (msg.obj instanceof String) {
                    // The server answers a positions query with no rows with this text, so the
                    // list is emptied.
                    if (msg.arg1 == 10 && ((String) msg.obj).contains("结果集没有记录")) {
                        app.lstStock = new ArrayList<StockItem>();
                        showPositions(app.lstStock);
                    }
                    // Any other failure text, or text with another arg1, is only shown.
                    showMessage((String) msg.obj);
                }
                break;
        }
    }

    /**
     * Reads the column count from key cn (default 8), then keys c1 to cN. From each value it takes
     * field 3 split on commas, then field 1 of that split on colons, as the column number. The
     * pre-increment makes the first pass read c1 into indexes[0], so key cK fills slot K-1.
     */
    private int[] loadColumnIndexes() {
        if (tradeCfg == null) {
            tradeCfg = QlMobileApp.getInstance().getTradeCfg();
        }
        int count = tradeCfg.getInt("tra_\u80a1\u7968\u6301\u4ed3\u5217\u8868", "cn", 8);
        int[] indexes = new int[count];
        String value;
        for (int index = 0; index < count; ) {
            value = tradeCfg.getString("tra_\u80a1\u7968\u6301\u4ed3\u5217\u8868", "c" + (++index), "");
            value = QuoteUtils.getField(value, 3, ',');
            indexes[index - 1] = QuoteUtils.getIntField(value, 1, ':');
        }
        return indexes;
    }

    /**
     * Requests the stock positions from the trade server.
     */
    private void queryPositions() {
        Logger.info("StockOpenActivity", "[146,10] \u67e5\u8be2\u80a1\u7968\u6301\u4ed3");

        showLoading("\u8bf7\u6c42\u6570\u636e,\u8bf7\u7a0d\u540e...");
        // From here on, replies from the trade connection go to this screen's handler.
        app.mTradegpNet.setHandler(handler);
        AccountEntry accountEntry = new AccountEntry();
        // Reads the account id and trade password from app.gpAccountInfo, so that must be set
        // first.
        accountEntry.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        accountEntry.token = app.gpAccountInfo.basicInfo.tradePassword;
        accountEntry.type = 0;
        accountEntry.level = requestType;
        accountEntry.flag = 50;
        app.mTradegpNet.sendCapitalQuery(accountEntry);
    }

    /**
     * Rebuilds the adapter on every call, copying each StockItem into a LoginInfo. nonce holds the
     * current price, clientId the name, signature the cost price and extra the market value.
     * timeout holds the parsed quantity, heartbeat the available quantity, clientNames the status
     * and note the profit rate. accountName holds the account name and version the type. The
     * connected flag is not set here.
     */
    public void showPositions(List<StockItem> lstStock) {
        // Keeps the same list object and refills it, since PositionClickListener reads it by
        // position.
        positionItems.clear();
        for (int i = 0; i < lstStock.size(); i++) {
            LoginInfo login = new LoginInfo();
            login.nonce = lstStock.get(i).currentPrice;
            login.clientId = lstStock.get(i).name;
            login.signature = lstStock.get(i).costPrice;
            login.extra = lstStock.get(i).marketValue;
            login.timeout = ParseUtils.parseInt(lstStock.get(i).quantity);
            login.heartbeat = lstStock.get(i).availableQuantity;
            login.clientNames = lstStock.get(i).statusText;
            login.note = lstStock.get(i).profitRate;
            login.accountName = lstStock.get(i).accountName;
            login.version = lstStock.get(i).type;
            positionItems.add(login);
        }
        adapter = new TypedListAdapter<LoginInfo>(this,
                R.layout.ql_item_listview_stock_position_content, positionItems) {
            @Override
            public void bindViewHolder(AdapterViewHolder h, final LoginInfo stockItem) {
                int blueColor = getResources().getColor(R.color.text_blue);
                // Text is blue when the cost-price text in signature contains a minus sign,
                // otherwise red; a marked row uses white instead.
                int itemColor = stockItem.signature.indexOf("-") != -1 ?
                        getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.red);
                h.setText(R.id.tv_name, stockItem.clientId);
                h.setText(R.id.tv_name1, stockItem.nonce);
                h.setText(R.id.tv_use, "" + stockItem.timeout);
                h.setText(R.id.tv_use1, "" + stockItem.heartbeat);
                h.setText(R.id.tv_fdyk, stockItem.note);
                h.setText(R.id.tv_fdyk1, stockItem.clientNames);
                h.setText(R.id.tv_type, stockItem.signature);
                h.setText(R.id.tv_type1, stockItem.extra);
                setRowColor(h, stockItem.connected ? Color.WHITE : itemColor);
                // A marked (connected) row gets the red background whether or not it is the
                // selected one.
                h.findView(R.id.ll_group).setBackgroundColor(stockItem.connected ? getResources().getColor(R.color.bg_red) : Color.TRANSPARENT);
                // Clicking the selected row again toggles its detail panel, following the row's
                // marked state.
                if (selectedIndex == h.getPosition()) {
                    // For the selected row, connected true means open: panel shown, red
                    // background, white text. False means closed: panel hidden, transparent
                    // background, red text.
                    if (stockItem.connected) {
                        h.findView(R.id.ll_show_stock).setVisibility(View.VISIBLE);
                        h.findView(R.id.ll_group).setBackgroundColor(getResources().getColor(R.color.bg_red));
                        setRowColor(h, Color.WHITE);
                    } else {
                        h.findView(R.id.ll_show_stock).setVisibility(View.GONE);
                        h.findView(R.id.ll_group).setBackgroundColor(Color.TRANSPARENT);
                        setRowColor(h, getResources().getColor(R.color.bg_red));
                    }
                } else {
                    // Rows other than the selected one always end up with their panel hidden.
                    h.findView(R.id.ll_show_stock).setVisibility(
                            selectedIndex == h.getPosition() ? View.VISIBLE : View.GONE);
                }
                // A fresh listener is attached on every bind. The row listener captures the
                // position and the button listeners capture the row object.
                h.findView(R.id.ll_group).setOnClickListener(
                        new PositionClickListener(h.getPosition()));
                h.findView(R.id.tv_stock_p_mr).setOnClickListener(
                        new BuyClickListener(stockItem));
                h.findView(R.id.tv_stock_p_mc).setOnClickListener(
                        new SellClickListener(stockItem));
                h.findView(R.id.tv_stock_p_hq).setOnClickListener(
                        new QuoteClickListener(stockItem));
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Applies one colour to all eight text views of a row.
     */
    private void setRowColor(AdapterViewHolder h, int color) {
        h.setTextColor(R.id.tv_name, color);
        h.setTextColor(R.id.tv_name1, color);
        h.setTextColor(R.id.tv_use, color);
        h.setTextColor(R.id.tv_use1, color);
        h.setTextColor(R.id.tv_fdyk, color);
        h.setTextColor(R.id.tv_fdyk1, color);
        h.setTextColor(R.id.tv_type, color);
        h.setTextColor(R.id.tv_type1, color);
    }

    /**
     * Serves the fixed fragment list by position; the page count is the list size, three here.
     */
    class StockPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        public StockPagerAdapter(List<Fragment> fragments, FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

    }

    private class PositionClickListener implements View.OnClickListener {

        private int position;

        public PositionClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Marks the new row before unmarking the old one; if the same row is clicked again, its
            // mark toggles.
            boolean open = selectedIndex != position || !positionItems.get(position).connected;
            positionItems.get(position).connected = true;
            if (selectedIndex != -1)
                positionItems.get(selectedIndex).connected = false;
            // This final write decides the clicked row's state, overriding the unmark above when
            // the clicked row is also the old selection.
            positionItems.get(position).connected = open;
            selectedIndex = position;
            // Passes the same list back so the adapter redraws with the new marks and
            // selectedIndex.
            adapter.replaceItems(positionItems);
        }
    }

    /**
     * Builds a StockOrder from the row, with code and name both taken from accountName. market
     * comes from version, with 3 mapped to 1, 4 mapped to 2 and other values kept; for example,
     * version 4 gives market 2. The order is saved as JSON under "hyinfo", app.isPurchase and
     * app.isMarket are set true, and SubMainActivity opens with sub_index 4.
     */
    private class BuyClickListener implements View.OnClickListener {

        private LoginInfo stock;

        public BuyClickListener(LoginInfo stock) {
            super();
            this.stock = stock;
        }

        @Override
        public void onClick(View v) {
            StockOrder order = new StockOrder();
            order.code = stock.accountName;
            order.market = (byte) stock.version;
            order.name = stock.accountName;
            order.remark = stock.macAddress;
            // The cast keeps only the low byte of version before the comparison.
            if ((byte) stock.version == 0x03) {
                order.market = 0x01;
            } else if ((byte) stock.version == 0x04) {
                order.market = 0x02;
            }

            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(order));
            app.isPurchase = true;
            app.isMarket = true;
            Intent intent = new Intent(StockOpenActivity.this, SubMainActivity.class);
            intent.putExtra("sub_index", 0x04);
            startActivity(intent);
        }

    }

    /**
     * Builds and saves the same order as BuyClickListener and opens the same sub_index, but sets
     * app.isPurchase to false.
     */
    private class SellClickListener implements View.OnClickListener {

        private LoginInfo stock;

        public SellClickListener(LoginInfo stock) {
            super();
            this.stock = stock;
        }

        @Override
        public void onClick(View v) {
            StockOrder order = new StockOrder();
            order.code = stock.accountName;
            order.market = (byte) stock.version;
            order.name = stock.accountName;
            order.remark = stock.macAddress;
            if ((byte) stock.version == 0x03) {
                order.market = 0x01;
            } else if ((byte) stock.version == 0x04) {
                order.market = 0x02;
            }
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(order));
            app.isPurchase = false;
            app.isMarket = true;
            Intent intent = new Intent(StockOpenActivity.this, SubMainActivity.class);
            intent.putExtra("sub_index", 0x04);
            startActivity(intent);
        }

    }

    /**
     * Saves the same order under "hyinfo" but opens sub_index 2 and leaves app.isPurchase and
     * app.isMarket unchanged.
     */
    private class QuoteClickListener implements View.OnClickListener {

        private LoginInfo stock;

        public QuoteClickListener(LoginInfo stock) {
            super();
            this.stock = stock;
        }

        @Override
        public void onClick(View v) {
            StockOrder order = new StockOrder();
            order.code = stock.accountName;
            order.market = (byte) stock.version;
            order.name = stock.accountName;
            order.remark = stock.macAddress;
            if ((byte) stock.version == 0x03) {
                order.market = 0x01;
            } else if ((byte) stock.version == 0x04) {
                order.market = 0x02;
            }
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(order));
            Intent intent = new Intent(StockOpenActivity.this, SubMainActivity.class);
            intent.putExtra("sub_index", 0x02);
            startActivity(intent);
        }

    }


}
