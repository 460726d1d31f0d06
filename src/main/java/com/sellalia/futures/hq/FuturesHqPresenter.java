/*
 * Builds the futures quote screen's title tabs, sort buttons and bottom bar from the app's futures
 * config, then requests ranked quote pages for the selected title. start runs the init steps in
 * order and sends the first request. Clicks on a title, a sort button or the name header change
 * the selection or sort state, then reload from row 0. Each request reads the shared sortType,
 * startPos and pageSize fields and the pushFields array, and is sent on a new thread. Replies go
 * to the handler given to the constructor and are not returned here.
 */
package com.sellalia.futures.hq;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ProtocolHeader;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.stockmarket.HqConfig;
import com.sellalia.stockmarket.StockItem;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FuturesHqPresenter {
    public final static String TAG = "b";

    private Context context;
    private QlMobileApp app;
    private IniFile futuresConfig;
    private FuturesListView listener;

    /**
     * Sort-button items, one per push config entry; a name ending in an arrow marks the active
     * sort column and its direction.
     */
    private ArrayList<StockItem> pushList;
    private ArrayList<StockItem> bottomSelectList;
    private ArrayList<StockItem> titleList;

    private Handler handler;

    /**
     * Sort code sent as the header flag byte; bit 0x80 holds the direction chosen in onSortClick,
     * and 0 means unsorted.
     */
    private int sortType;
    /**
     * Number of rows requested; reload puts it back to 20 and loadMore grows it by 20.
     */
    private int pageSize = 20;
    private int startPos ;

    /**
     * Field ids in push-config order, shared with the list adapter through getPushIds; stays null
     * when the config count is 0.
     */
    private List<Integer> pushIds;
    private byte[] pushFields;

    /**
     * Index into titleList used by every request, taken from the clicked item's type string.
     */
    private int selectedIndex = 0;
    private int bottomSelectedIndex = 0;

    public FuturesHqPresenter(FuturesListView listener, Context context, QlMobileApp app, Handler h) {
        this.context = context;
        this.app = app;
        this.listener = listener;
        this.handler = h;

        futuresConfig = app.getFuturesCfg();
    }

    /**
     * titleList and pushFields must be filled before the first request reads them, so the init
     * calls come first; at least one title entry is needed, because the request starts with
     * titleList.get(0).
     */
    public void start(){
        initTitles();

        initPush();
        initPushFields();
        initBottomSelect();

        listener.showLoading();
        requestQuote(titleList.get(selectedIndex));
    }

    private void initBottomSelect() {
        bottomSelectList = new ArrayList<>();

        // Entries are read as c1..cN, each "name,section"; blank entries are skipped but the loop
        // index still advances, so type strings keep their config slot numbers.
        int tmpn = futuresConfig.getInt("futures_bottomselect", "cn", 0);

        if (tmpn == 0) {
            Logger.warn(TAG, "初始化底部选择栏为空");
            return;
        }

        for (int i = 0; i < tmpn; i++) {
            String key = "c" + String.valueOf(i + 1);
            String tmpStr = futuresConfig.getString("futures_bottomselect", key, "");

            if (tmpStr.equals("")) {
                continue;
            }

            String name = QuoteUtils.getField(tmpStr, 1, ',');
            String section = QuoteUtils.getField(tmpStr, 2, ',');

            StockItem si = new StockItem();

            // Only the first config slot starts selected, which matches bottomSelectedIndex
            // starting at 0.
            if (i == 0) {
                si.setSelected(1);
            }
            si.setName(name);
            si.setSection(section);
            si.setType(i+"");

            bottomSelectList.add(si);
        }

        if (bottomSelectList != null && bottomSelectList.size() > 0) {
            listener.showBottomTitles(bottomSelectList);
        }
    }

    private void initPushFields() {

        // A comma list of numeric field ids; each becomes one byte of the request.
        String tempFields = futuresConfig.getString("futures_push", "field_push", "");
        Logger.info(TAG, "futures_push field_push = " + tempFields);
        // An empty setting still splits into one empty part, so the array then has one element,
        // left at 0 after the failed parse; any unparseable part likewise stays 0.
        String[] fieldParts = tempFields.split(",");
        int fieldCount = fieldParts.length;
        if (fieldCount > 0){
            this.pushFields = new byte[fieldCount];

            for(int i = 0; i < fieldCount; ++i) {
                try {
                    this.pushFields[i] = (byte) Integer.parseInt(fieldParts[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void requestQuote(StockItem stockItem) {
        // The section must parse as an integer; element 0 of the market codes goes into the header
        // type and element 1 into version.
        int stock_type = HqConfig.getMarketTypeCodes(Integer.parseInt(stockItem.getSection()))[0];
        int mSortMarket = HqConfig.getMarketTypeCodes(Integer.parseInt(stockItem.getSection()))[1];

        Logger.debug(TAG, "期货requestQH-->标题:" + stockItem.getName() + " id:" + stockItem.getType());

        ProtocolHeader header = new ProtocolHeader();
        header.type = (byte)stock_type;
        header.version   = (byte)mSortMarket;
        header.flag      = (byte)sortType;
        // The casts keep only the low bits, so startPos and pageSize must fit in 16 bits;
        // sortType's 0x80 direction bit survives the byte cast.
        header.reserved  = (short)startPos;
        header.length    = (short)pageSize;

        // Final copies let the anonymous Runnable capture the header and the field bytes.
        final ProtocolHeader header2 = header;
        final byte[] fields = pushFields;

        // The reply handler is set before the send thread starts, so it is in place before the
        // request goes out.
        app.mHqNet.setHandler(handler);
        Logger.debug(TAG, "request QH:请求期货 ：mSortMarket->  " + stock_type + "  mStockType->" + mSortMarket + "  curSortType->"
                + sortType + "  curStartPos->" + startPos + "  " +
                "curRequestNum->" + pageSize);
        // Click and scroll callbacks call this on the UI thread, so the network send runs on its
        // own thread to avoid blocking it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 0x11 is 17 in decimal, the arg1 value QLFuturesMainActivity.processMessage
                // checks before applying a reply.
                QuoteRequests.sendRankRequest(app.mHqNet, header2, 0x11, fields, fields);
            }
        }).start();
    }

    private void initPush() {
        pushList = new ArrayList<>();

        // Entries d1..dN are "name,section", where the first ':'-separated part of the section is
        // the numeric field id.
        int tmpn = futuresConfig.getInt("futures_push", "dn", 0);

        if (tmpn == 0) {
            Logger.warn(TAG, "初始化推送字段为空");
            return;
        }

        pushIds = new ArrayList<>();

        for (int i = 0; i < tmpn; i++) {
            String key = "d" + String.valueOf(i + 1);
            String tmpStr = futuresConfig.getString("futures_push", key, "");

            if (tmpStr.equals("")) {
                continue;
            }

            String name = QuoteUtils.getField(tmpStr, 1, ',');
            String section = QuoteUtils.getField(tmpStr, 2, ',');
            int fieldId = QuoteUtils.getIntField(section, 1, ':');

            // pushIds and pushList grow together, so index i of each refers to the same column;
            // skipped blanks add to neither.
            pushIds.add(Integer.valueOf(fieldId));

            StockItem si = new StockItem();
            si.setName(name);
            // The section is replaced by the bare field id, which onSortClick turns into a sort
            // code.
            si.setSection(String.valueOf(fieldId));
            si.setType(String.valueOf(i));
            si.setSelected(0);

            pushList.add(si);
        }

        if (pushList != null && pushList.size() > 0) {
            listener.showGroupButtons(pushList);
        }
    }

    private void initTitles() {
        titleList = new ArrayList<>();

        int tmpn = futuresConfig.getInt("futures_titles", "cn", 0);

        if (tmpn == 0) {
            Logger.warn(TAG, "初始化标题栏为空");
            return;
        }

        // Same c1..cN "name,section" layout as the bottom bar, read from the titles group.
        for (int i = 0; i < tmpn; i++) {
            String key = "c" + String.valueOf(i + 1);
            String tmpStr = futuresConfig.getString("futures_titles", key, "");

            if (tmpStr.equals("")) continue;

            String name = QuoteUtils.getField(tmpStr, 1, ',');
            String section = QuoteUtils.getField(tmpStr, 2, ',');

            StockItem si = new StockItem();

            if (i==0) si.setSelected(1);
            si.setName(name);
            si.setSection(section);
            si.setType(i + "");

            titleList.add(si);
        }

        if (titleList != null && titleList.size() > 0) {
            listener.showTitles(titleList);
        }
    }

    public void onTitleClick(View v, Object selectedObj) {
        StockItem stockItem = (StockItem)selectedObj;

        // Items match on type, the config slot number, so the clicked object only needs to carry
        // the same type string.
        for (int i = 0; i < titleList.size(); i++) {
            if (stockItem.getType().equals(titleList.get(i).getType())) {
                titleList.get(i).setSelected(1);
                selectedIndex = Integer.parseInt(titleList.get(i).getType());
            } else {
                titleList.get(i).setSelected(0);
            }
        }

        // Reload runs before the titles are redrawn, so the loading state appears first.
        reload();

        listener.showTitles(titleList);
    }

    public void onBottomClick(View v, Object selectedObj) {
        StockItem stockItem = (StockItem)selectedObj;

        for (int i = 0; i < bottomSelectList.size(); i++) {
            if (stockItem.getType().equals(bottomSelectList.get(i).getType())) {
                bottomSelectList.get(i).setSelected(1);
                // This keeps the bottom bar's own index apart from the title bar's selectedIndex,
                // and no reload happens here.
                bottomSelectedIndex = Integer.parseInt(bottomSelectList.get(i).getType());
            } else {
                bottomSelectList.get(i).setSelected(0);
            }
        }

        listener.showBottomTitles(bottomSelectList);
    }

    /**
     * Cycles the clicked column through plain, ↓, ↑, ↓: "Price" becomes "Price↓" with bit 0x80
     * cleared, then "Price↑" with it set, then "Price↓" again, while other columns lose their
     * arrows.
     */
    public void onSortClick(StockItem stockItem) {
        if (pushList == null || pushList.size() < 1) return;

        for (int i=0;i<pushList.size();i++) {

            StockItem temp =  pushList.get(i);

            if (stockItem.getType().equals(pushList.get(i).getType())) {

                // The base code is rebuilt from the column's field id on each click, so only the
                // direction bit below depends on the previous state.
                sortType = HqConfig.getStockType(Integer.parseInt(temp.getSection()));

                if (temp.getName().endsWith("↑")) {
                    temp.setName(temp.getName().substring(0,temp.getName().length()-1)+"↓");
                    sortType &= 0x7F;
                } else if (temp.getName().endsWith("↓")){
                    temp.setName(temp.getName().substring(0,temp.getName().length()-1)+"↑");
                    sortType |= 0x80;
                } else {
                    temp.setName(temp.getName() + "↓");
                    sortType &= 0x7F;
                }
                temp.setSelected(1);
                pushList.set(i,temp);
            } else {
                // Only columns that still carry an arrow are rewritten, which returns their names
                // to the plain config text.
                if (temp.getName().endsWith("↑") || temp.getName().endsWith("↓")) {
                    temp.setName(temp.getName().substring(0,temp.getName().length()-1));
                    temp.setSelected(0);
                    pushList.set(i,temp);
                }
            }
        }

        if (pushList != null && pushList.size() > 0) {
            listener.showGroupButtons(pushList);
        }

        // A new sort always restarts at row 0 with 20 rows.
        reload();
    }

    /**
     * Strips every arrow and sets sortType to 0 before reloading, so the next request is unsorted.
     */
    public void resetSortArrows(){

        if (pushList == null || pushList.size() < 1) {
            return;
        }

        for (int i=0; i < pushList.size(); i++) {
            StockItem temp = pushList.get(i);

            if (temp.getName().endsWith("↑") || temp.getName().endsWith("↓")) {
                temp.setName(temp.getName().substring(0,temp.getName().length() - 1));
                temp.setSelected(0);
                pushList.set(i,temp);
            }
        }

        if (pushList != null && pushList.size() > 0) {
            listener.showGroupButtons(pushList);
        }

        sortType = 0;

        reload();
    }

    /**
     * Used for every change of title or sort: goes back to the first page and shows loading.
     */
    private void reload() {
        startPos = 0;
        pageSize = 20;

        listener.showLoading();

        requestQuote(titleList.get(selectedIndex));
    }


    /**
     * Re-requests from row 0 with 20 more rows rather than fetching only the next page, so after
     * two calls pageSize is 60; no loading state is shown.
     */
    public void loadMore() {
        startPos = 0;
        pageSize += 20;
        requestQuote(titleList.get(selectedIndex));
    }

    public List<Integer> getPushIds() {
        return pushIds;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(AppEvent event){
    }
}
