/*
 * Builds the parameter tables for trading and account requests: each method creates a fresh
 * RecordTable2, stores values under fixed numeric field ids, and returns it without keeping any
 * state. Values come from the passed bean or arguments, except in buildAccountParams, which reads
 * the app singleton's current account. Numbers are turned into text with String.valueOf before
 * they are stored. Most fields go in through setString and a few through setChars.
 */
package com.sellalia.common.protocol;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountQueryBean;
import com.sellalia.common.bean.AccountUpdateRequest;
import com.sellalia.common.bean.BaseRecord;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StringRecord;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.utils.DateUtils;

public class RequestParamFactory {
    /**
     * Each builder fills a RecordTable2 keyed by numeric field ids; ids 148 and 2 carry the account
     * and password in nearly every method.
     */
    private static final String LOG_TAG = "p";

    /**
     * Reads QlMobileApp.getInstance().qqAccountInfo.basicInfo, so the singleton and that whole
     * chain must be populated; a null link throws NullPointerException before the table is made.
     */
    public static RecordTable2 buildAccountParams() {
        QlMobileApp app = QlMobileApp.getInstance();
        String account = app.qqAccountInfo.basicInfo.accountId;
        String password = app.qqAccountInfo.basicInfo.tradePassword;
        RecordTable2 params = new RecordTable2();
        params.setString(148, account);
        params.setString(2, password);
        return params;
    }
    /**
     * 1829 and 1830 carry orderId and errorCode as text.
     */
    public static RecordTable2 buildOrderParams(TradeRecordBase record) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, record.fundAccount);
        params.setString(2, record.password);
        params.setString(1829, String.valueOf(record.orderId));
        params.setString(1830, String.valueOf(record.errorCode));
        // 229 and 230 are added only as a pair: if either message or requestId is null, neither
        // field is set.
        if (record.message != null && record.requestId != null) {
            params.setString(229, record.message);
            params.setString(230, record.requestId);
        }
        return params;
    }
    /**
     * Uses the same ids as buildOrderParams, but here 1829/1830 hold startIndex and count, and
     * 229/230 hold the date range.
     */
    public static RecordTable2 buildDatedParams(StockItem item) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, item.fundAccount);
        params.setString(2, item.password);
        params.setString(1829, String.valueOf(item.startIndex));
        params.setString(1830, String.valueOf(item.count));
        if (item.startDate != null && item.endDate != null) {
            // Both dates are reformatted from yyyy/MM/dd to yyyyMMdd via DateUtils before storing.
            // The range is sent only when both ends are non-null.
            String startDate = DateUtils.convertDateFormat(item.startDate, "yyyy/MM/dd", "yyyyMMdd");
            String endDate = DateUtils.convertDateFormat(item.endDate, "yyyy/MM/dd", "yyyyMMdd");
            params.setString(229, startDate);
            params.setString(230, endDate);
        }
        return params;
    }
    /**
     * Identical to buildBasicParams except for the added field 555 = "1"; both fix 553 to "5".
     */
    public static RecordTable2 buildQueryParams(TradeRecordBase record) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, record.fundAccount);
        params.setString(2, record.password);
        params.setString(553, "5");
        params.setString(555, "1");
        return params;
    }
    public static RecordTable2 buildBasicParams(TradeRecordBase record) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, record.fundAccount);
        params.setString(2, record.password);
        params.setString(553, "5");
        return params;
    }
    public static RecordTable2 buildPositionParams(OrderRequest order) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, order.fundAccount);
        params.setString(2, order.password);
        params.setString(22, order.contractCode);
        params.setString(219, String.valueOf(order.direction));
        params.setString(1750, order.price);
        params.setString(1751, String.valueOf(order.quantity));
        params.setString(736, String.valueOf(order.market));
        params.setString(360, String.valueOf(order.priceType));
        // quantity is stored twice, under 1751 and 185.
        params.setString(185, String.valueOf(order.quantity));
        return params;
    }
    /**
     * Field 2 comes from entry.token here rather than a password field, and the token argument
     * goes to 200. The one-argument overload below builds the same table without 200.
     */
    public static RecordTable2 buildSessionParams(RecordEntry entry, String token) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, entry.fundAccount);
        params.setString(2, entry.token);
        params.setString(200, token);
        return params;
    }
    public static RecordTable2 buildSessionParams(RecordEntry entry) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, entry.fundAccount);
        params.setString(2, entry.token);
        return params;
    }
    /**
     * Compared with buildPositionParams, adds orderNo (358) and orderId (190) and leaves out 1751,
     * so quantity is sent only under 185.
     */
    public static RecordTable2 buildPositionDetailParams(OrderRequest order) {
        RecordTable2 params = new RecordTable2();
        params.setString(358, order.orderNo);
        params.setString(148, order.fundAccount);
        params.setString(2, order.password);
        params.setString(736, String.valueOf(order.market));
        params.setString(190, String.valueOf(order.orderId));
        params.setString(22, order.contractCode);
        params.setString(219, String.valueOf(order.direction));
        params.setString(1750, order.price);
        params.setString(185, String.valueOf(order.quantity));
        params.setString(360, String.valueOf(order.priceType));
        return params;
    }
    /**
     * The account and password ids are filled from value and remark. name is the one field here
     * set with setChars.
     */
    public static RecordTable2 buildNoticeParams(StringRecord record) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, record.value);
        params.setString(2, record.remark);
        params.setString(1853, record.market);
        params.setChars(1929, record.name);
        params.setString(1930, record.code);
        return params;
    }
    /**
     * Same two fields as buildGenericParams, but taken from an AccountQueryBean.
     */
    public static RecordTable2 buildAccountInfoParams(AccountQueryBean fields) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, fields.account);
        params.setString(2, fields.password);
        return params;
    }
    public static RecordTable2 buildAccountExtParams(AccountQueryBean fields) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, fields.account);
        params.setString(2, fields.password);
        params.setString(553, fields.queryType);
        params.setString(563, fields.queryMode);
        // 574 is always "1", while 553 and 563 come from the bean.
        params.setString(574, "1");
        return params;
    }
    /**
     * 148 and 2 take accountCode and accountName here.
     */
    public static RecordTable2 buildFundParams(AccountUpdateRequest request) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, request.accountCode);
        params.setString(2, request.accountName);
        params.setString(156, request.inputText4);
        params.setString(154, request.inputText5);
        // Fields 152 and 1985-1992 go as chars (setChars), the others as text (setString).
        params.setChars(152, request.inputText6);
        params.setString(153, request.inputText7);
        params.setString(165, request.educationCode);
        params.setString(164, request.occupationCode);
        params.setChars(1985, request.inputText8);
        params.setChars(1987, request.inputText9);
        params.setChars(1988, request.inputText10);
        params.setChars(1991, request.honestTypeCode);
        params.setChars(1986, request.inputText16);
        params.setChars(1992, request.inputText17);
        return params;
    }
    public static RecordTable2 buildGenericParams(BaseRecord base) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, base.fundAccount);
        params.setString(2, base.password);
        return params;
    }
    public static RecordTable2 buildAccountLimitParams(AccountQueryBean fields) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, fields.account);
        params.setString(2, fields.password);
        // Adds the bean's limit under 127.
        params.setString(127, fields.limit);
        return params;
    }
    public static RecordTable2 buildStringParams(String account, String password, String code) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, account);
        params.setString(2, password);
        // code goes to 1870 as given.
        params.setString(1870, code);
        return params;
    }
    public static RecordTable2 buildCodeParams(String account, String password, String sha1) {
        RecordTable2 params = new RecordTable2();
        params.setString(148, account);
        params.setString(2, password);
        // sha1 is stored under 142 exactly as passed; no hashing happens here.
        params.setString(142, sha1);
        return params;
    }
}
