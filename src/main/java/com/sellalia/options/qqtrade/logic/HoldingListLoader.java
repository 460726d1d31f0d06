/*
 * Turns the option holdings record table into LoginInfo positions whose columns follow a layout
 * from the trade config. loadColumnLabels must run first: it builds the display labels, fills
 * columnKeys with each column's record field number, and notes which fields hold name, average
 * price, last price and profit. parseHoldings then rebuilds positions, marks the row matching a
 * selection saved in preferences, posts it in a HoldingEvent and returns code and market pairs for
 * a quote request. fillPriceFields takes those quotes back in the same order and writes prices
 * into the same positions.
 */
package com.sellalia.options.qqtrade.logic;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.qqtrade.event.HoldingEvent;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HoldingListLoader {
    private static final String TAG = "c";
    /**
     * These column fields hold record field numbers found by label in loadColumnLabels, and they
     * stay 0 when no configured label matches.
     */
    private int avgPriceColumn;
    private int lastPriceColumn;
    protected List<Integer> columnKeys = new ArrayList();
    private List<LoginInfo> positions = new ArrayList();
    private int profitColumn;
    /**
     * Index in positions of the row matching the saved selection; parseHoldings resets it to -1,
     * meaning no match.
     */
    private int selectedIndex = -1;
    private StockOrder selectedHolding;
    private int sideColumn;
    private int nameColumn;

    public List<String> loadColumnLabels() {
        String keyString;
        int key;
        IniFile iniFile = QlMobileApp.getInstance().getTradeCfg();
        // cn is the column count, and ccfx gives the side column's field number directly, not
        // through a label match.
        int number = iniFile.getInt("opt_期权下单持仓列表", "cn", 0);
        sideColumn = iniFile.getInt("opt_期权下单持仓列表", "ccfx", 0);
        List<String> columnLabels = new ArrayList();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < number; i++) {
            keyString = iniFile.getString("opt_期权下单持仓列表", "c" + (i + 1), "");
            String label = QuoteUtils.getField(keyString, 1, ',');
            // The key is field 1, split on ':', of field 3 of the comma list, so a third field of
            // "20:x" gives key 20.
            int columnKey = QuoteUtils.getIntField(QuoteUtils.getField(keyString, 3, ','), 1, ':');
            Logger.debug(TAG, "filedKey:" + columnKey + " label:" + label);
            // The label checks are independent, so one label can set several fields, and a later
            // matching column overwrites an earlier one.
            if (label.contains("合约名称")) {
                nameColumn = columnKey;
            }
            if (label.contains("均价")) {
                avgPriceColumn = columnKey;
            }
            if (label.contains("现价")) {
                lastPriceColumn = columnKey;
            }
            if (label.contains("盈亏")) {
                profitColumn = columnKey;
            }
            // the second and fourth labels are joined with the following one
            if (i == 1 || i == 3) {
                // With six labels A to F, the returned list is "A", "B/C", "D/E", "F".
                builder.append(label);
                builder.append("/");
            } else {
                builder.append(label);
                columnLabels.add(builder.toString());
                builder.delete(0, builder.length());
            }
            // Every column adds a key even when its label was merged, so six columns give six keys
            // but four labels.
            columnKeys.add(Integer.valueOf(columnKey));
        }
        return columnLabels;
    }

    public List<Integer> getColumnKeys() {
        return this.columnKeys;
    }

    public List<StockInfo> parseHoldings(RecordTable rt) {
        Logger.info(TAG, "开始加载持仓列表");
        selectedHolding = loadSelectedHolding();
        if (selectedHolding != null) {
            Logger.info(TAG, "选中的market:" + selectedHolding.market + "hydm:" + selectedHolding.code);
        }
        positions.clear();
        this.selectedIndex = -1;
        List<StockInfo> stockInfoList = new ArrayList<>();
        // Starts as an empty LoginInfo, so when no row matches, the posted event carries this
        // empty object, not null.
        LoginInfo selectedPosition = new LoginInfo();
        int recordSize = rt.size();
        Logger.debug(TAG, "recNum:" + recordSize);
        for (int i = 0; i < recordSize; i++) {
            rt.getTailInt(i);
            LoginInfo position = new LoginInfo();
            position.loginTypes.clear();
            Iterator it = columnKeys.iterator();
            // Each configured column is copied into loginTypes, keyed by its field number and
            // trimmed.
            while (it.hasNext()) {
                Integer num = (Integer) it.next();
                position.loginTypes.put(num, rt.getString(num.intValue()).trim());
            }
            position.clientId = rt.getString(nameColumn).trim();
            position.retryCount = rt.getInt(sideColumn);
            position.version = rt.getInt(7);
            position.salt = rt.getString(5);
            position.channel = rt.getString(31);
            position.accountName = rt.getString(20);
            position.sessionKey = rt.getString(27);
            position.ipAddress = rt.getString(32);
            position.authorized = true;
            position.serverName = rt.getString(34);
            position.macAddress = rt.getString(23);
            position.pageSize = rt.getInt(28);
            position.password = rt.getString(29);
            position.lastLoginTime = rt.getString(54);
            position.note = rt.getString(40);
            position.lastError = rt.getString(36);
            position.mode =rt.getString(33);
            position.port = rt.getString(34);
            positions.add(position);
            // A saved market of 18 requires rows with version 1, and any other market requires
            // version 2, the reverse of the market mapping below.
            boolean selected = selectedHolding != null && selectedHolding.market == 18;
            // without a stored side and type the first matching contract is selected,
            // otherwise side and type must match as well
            if (selectedHolding != null && TextUtils.equals(selectedHolding.code, position.accountName) && (selected ? 1 : 2) == position.version && this.selectedIndex == -1 && selectedHolding.holdType == -1 && selectedHolding.side == -1) {
                position.connected = true;
                this.selectedIndex = i;
                selectedPosition = position;
            } else if (selectedHolding != null && TextUtils.equals(selectedHolding.code, position.accountName)) {
                if ((selected ? 1 : 2) == position.version && this.selectedIndex == -1 && selectedHolding.holdType != -1 && selectedHolding.side != -1 && position.pageSize == selectedHolding.holdType && position.retryCount == selectedHolding.side) {
                    position.connected = true;
                    this.selectedIndex = i;
                    selectedPosition = position;
                }
            }
            StockInfo stockInfo = new StockInfo();
            stockInfo.code = (position.accountName);
            // Version 1 maps to market 18 and every other version to 19. Row order is kept so the
            // quotes can be matched back by index.
            stockInfo.market = (byte) (position.version == 1 ? 18 : 19);
            stockInfoList.add(stockInfo);
        }
        EventBus.getDefault().post(new HoldingEvent(0, selectedPosition));
        return stockInfoList;
    }

    public List<LoginInfo> getPositions() {
        return positions;
    }

    /**
     * Quotes are matched to positions by list index, so the list must keep parseHoldings' order;
     * an entry beyond the positions count makes positions.get throw.
     */
    public List<LoginInfo> fillPriceFields(List<StockInfo> nameCodeList) {
        int i = 0;
        for (StockInfo nameCode : nameCodeList) {
            LoginInfo item = positions.get(i);
            item.fundAccount = (NumberUtils.formatPrice((float) nameCode.lastPrice, nameCode.decimals, nameCode.decimals));
            item.tradeDate = (NumberUtils.formatPrice((float) nameCode.bidPrice, nameCode.decimals, nameCode.decimals));
            item.tradeTime = NumberUtils.formatPrice((float) nameCode.askPrice, nameCode.decimals, nameCode.decimals);
            item.serverIp = NumberUtils.formatPrice((float) nameCode.settlePrice, nameCode.decimals, nameCode.decimals);
            // Columns the server filled are kept; a blank last price takes the formatted quote
            // price.
            if (TextUtils.isEmpty(item.loginTypes.get(lastPriceColumn))) {
                item.loginTypes.put(lastPriceColumn, item.fundAccount);
            }
            if (TextUtils.isEmpty(item.loginTypes.get(this.avgPriceColumn))) {
                try {
                    float cycl = Float.parseFloat(item.lastError);
                    float avg_load = Float.parseFloat(item.serverName);
                    // The average is lastError divided by contractUnit times serverName, rounded
                    // half-up (mode 4) to the quote's decimals; for example, 1200 / (100 * 2) with
                    // 2 decimals gives "6.00".
                    String avgPrice = new BigDecimal(cycl / (nameCode.contractUnit.shortValue() * avg_load)).setScale(nameCode.decimals, 4).toString();
                    item.loginTypes.put(this.avgPriceColumn, avgPrice);
                } catch (Exception e) {
                    item.loginTypes.put(this.avgPriceColumn, "0.00");
                }
            }
            if (TextUtils.isEmpty(item.loginTypes.get(this.profitColumn))) {
                try {
                    float avg_load = Float.parseFloat(item.serverName);
                    float trade_amount = Float.parseFloat(item.fundAccount);
                    float valueDay = Float.parseFloat(item.note);
                    // With lastError blank, cj is note times serverName times contractUnit. Profit
                    // is cj minus contractUnit times serverName times fundAccount, so note 5,
                    // serverName 2, unit 100 and fundAccount 6.00 give 1000 - 1200 = "-200.0".
                    float cj = TextUtils.isEmpty(item.lastError) ? valueDay * avg_load * nameCode.contractUnit.shortValue() : Float.parseFloat(item.lastError);
                    String cycl = new StringBuilder(String.valueOf(cj - (avg_load * nameCode.contractUnit.shortValue()) * trade_amount)).toString();
                    item.loginTypes.put(this.profitColumn, cycl);
                } catch (Exception e) {
                    item.loginTypes.put(this.profitColumn, "0.00");
                }
            }
            i++;
        }
        return positions;
    }

    private StockOrder loadSelectedHolding() {
        String holdingJson = QlMobileApp.getInstance().spUtils.getString("hyinfo");
        // A missing or empty stored value means no saved selection, and parseHoldings then marks
        // no row.
        if (TextUtils.isEmpty(holdingJson)) {
            return null;
        }
        return ( new Gson()).fromJson(holdingJson, StockOrder.class);
    }
}
