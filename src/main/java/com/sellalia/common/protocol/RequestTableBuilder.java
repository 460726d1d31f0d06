/*
 * Turns request beans and plain arguments into key-numbered field tables for the trading protocol,
 * with one static builder per request kind. Each builder creates a fresh RecordTable (filled
 * through putString, putInt, putChars or putBytes) or RecordTable2 (filled through setString or
 * setInt), writes each field under a numeric key and returns the table for the caller to send. The
 * same bean field can travel as text or as an int depending on the builder, so the put method used
 * matters as much as the key number. Some builders do not take credentials or device data from
 * their arguments: they read the QlMobileApp singleton (gpAccountInfo, qqAccountInfo, mConfigInfo)
 * or android.os.Build, so that state must be populated before they are called. Apart from the log
 * tag, the class holds no state of its own.
 */
package com.sellalia.common.protocol;

import android.os.Build;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BaseRecord;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.AccountEntry;
import com.sellalia.common.bean.ConditionItem;
import com.sellalia.common.bean.CountItem;
import com.sellalia.common.bean.DetailItem;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.NameCodeItem;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.OrderSettingBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairItem;
import com.sellalia.common.bean.QueryResultBean;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.RecordItem;
import com.sellalia.common.bean.RectBean;
import com.sellalia.common.bean.RefreshConfig;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.TextItem;
import com.sellalia.common.bean.TradeParamBean;
import com.sellalia.common.bean.TradeRecord;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.TypeItem;
import com.sellalia.news.NewsQuery;
import com.sellalia.utils.Logger;

/**
 * 协议封包类
 */
public class RequestTableBuilder {

    /**
     * Log tag passed to every Logger.debug and Logger.verbose call in this class;
     * buildBankTransferLog passes its own label instead.
     */
    private static final String TAG = "q";

    /**
     * session会话登录
     */
    public static RecordTable buildSessionLogin(OrderSettingBean loginInfo) {
        // Numeric settings such as pageSize, bufferSize, flag and timeout are sent as decimal text
        // through String.valueOf (pageSize 20 becomes "20"), while mode goes through putInt, so
        // the receiver gets the two kinds of value in different encodings under their keys.
        RecordTable t = new RecordTable();// 会话字段
        t.putString(20, loginInfo.code);
        t.putString(59, String.valueOf(loginInfo.pageSize));
        t.putString(60, String.valueOf(loginInfo.bufferSize));
        t.putString(51, String.valueOf(loginInfo.flag));
        t.putString(68, String.valueOf(loginInfo.timeout));
        t.putString(71, loginInfo.password);
        t.putInt(72, loginInfo.mode);
        t.putString(73, loginInfo.level);
        t.putString(80, loginInfo.memo);

        //相应的打印
        Logger.debug(TAG, "version: " + loginInfo.code);
        Logger.debug(TAG, "osType: " + loginInfo.pageSize);
        Logger.debug(TAG, "product: " + loginInfo.bufferSize);
        Logger.debug(TAG, "loginInfo.qsdm: " + loginInfo.flag);
        Logger.debug(TAG, "loginInfo.yybdm: " + loginInfo.timeout);
        Logger.debug(TAG, "loginInfo.phone: " + loginInfo.dateTo);
        // Password and passport values are never printed; a literal "***" is logged in their
        // place. Some other logged fields, such as dateTo and accountNo, are printed but not
        // written to the table.
        Logger.debug(TAG, "loginInfo.password: ***");
        Logger.debug(TAG, "loginInfo.deviceToken: " + loginInfo.accountNo);
        Logger.debug(TAG, "passport: ***");
        Logger.debug(TAG, "pmd_type: " + loginInfo.mode);
        Logger.debug(TAG, "pmd_version: " + loginInfo.level);
        Logger.debug(TAG, "ext: " + loginInfo.memo);

        return t;
    }

    /**
     * 设备登录
     */
    public static RecordTable buildDeviceLogin(RefreshConfig loginInfo) {
        // Unlike buildSessionLogin, status, kind and intervalSeconds are written with putInt here,
        // and only position is turned into text.
        RecordTable t = new RecordTable();// 会话字段
        t.putInt(59, loginInfo.status);
        t.putInt(60, loginInfo.kind);
        t.putString(20, loginInfo.label);
        // Key 21 carries the device model and OS release joined by a colon; a model "X1" on
        // release "12" gives "X1:12".
        t.putString(21, Build.MODEL + ":" + Build.VERSION.RELEASE);//手机型号:操作系统版本
        t.putString(47, loginInfo.text);
        t.putString(33, loginInfo.phone);
        t.putString(51, String.valueOf(loginInfo.position));
        t.putInt(68, loginInfo.intervalSeconds);
        t.putString(23,loginInfo.password);
        t.putString(67,loginInfo.remark);

        //相应的打印
        Logger.debug(TAG, "product: " + loginInfo.kind+", platform: " + loginInfo.status);
        Logger.debug(TAG, "loginInfo.deviceid: " + loginInfo.text);
        Logger.debug(TAG, "loginInfo.qsdm: " + loginInfo.position);
        Logger.debug(TAG, "loginInfo.yybdm: " + loginInfo.intervalSeconds);
        Logger.debug(TAG, "loginInfo.version: " + loginInfo.label);
        Logger.debug(TAG, "loginInfo.phone: " + loginInfo.phone);
        Logger.debug(TAG, "loginInfo.password: ***");
        Logger.debug(TAG, "loginInfo.deviceToken: " + loginInfo.remark);
        return t;
    }

    /**
     * 账号查询
     */
    public static RecordTable buildAccountQuery(TradeRecordBase keyValue) {
        // Same three keys as buildGradeQuery (1, 2 and 6) but read from a TradeRecordBase;
        // buildAccountBasicQuery below leaves out the session key at 6.
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(6, keyValue.sessionKey);
        return t;
    }

    /**
     * 基本信息
     */
    public static RecordTable buildAccountBasicQuery(TradeRecordBase keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        return t;
    }

    /**
     * 客户风险等查询
     */
    public static RecordTable buildGradeQuery(BaseRecord keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(6, keyValue.sessionKey);
        return t;
    }

    /**
     * 提交风险测评答案 [1,34] 与确认答案 [1,6]
     */
    public static RecordTable2 buildAnswers(AccountRequest keyValue) {
        // RecordTable2 uses a wider key space than RecordTable: the account goes under 148 rather
        // than 1, and the password stays at 2.
        RecordTable2 t = new RecordTable2();
        t.setString(148, keyValue.code);
        t.setString(2, keyValue.name);
        t.setString(553, keyValue.value);
        t.setString(563, keyValue.remark);
        // Key 574 is a fixed "1" for every request built here.
        t.setString(574, "1");
        return t;
    }

    /**
     * key-value的封包格式 创建会话请求
     */
    public static RecordTable buildKeyValueRequest(String str, int num) {
        // str goes as text under key 20 and num as an int under key 23, so callers choose the
        // meaning through the values they pass.
        RecordTable t = new RecordTable();
        t.putString(20, str);
        t.putInt(23, num);
        return t;
    }

    /**
     * 密码修改
     *
     * @param bsType 密码类型（0-交易密码1-通讯密码）
     */
    public static RecordTable buildTypeRequest(int bsType) {
        // bsType is written unchecked, so any int the caller passes, not only the documented 0 or
        // 1, is sent as is under key 23.
        RecordTable t = new RecordTable();
        t.putInt(23, bsType);
        return t;
    }

    /**
     * 当日订单查询(对账查询)
     */
    public static RecordTable buildOrderQuery(NameCodeItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(35, keyValue.name);
        t.putString(36, keyValue.code);
        return t;
    }

    /**
     * 当日订单查询(资金持仓查询)
     */
    public static RecordTable buildFundQuery(TypeItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        // type is an int on the bean and is sent as decimal text, as in buildFlagQuery with key
        // 25.
        t.putString(22, String.valueOf(keyValue.type));
        return t;
    }

    /**
     * 当日成交记录查询
     */
    public static RecordTable buildPositionQuery(ConditionItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(22, String.valueOf(keyValue.type));
        t.putString(27, String.valueOf(keyValue.flag));
        t.putString(5, keyValue.code);
        // count goes as text under key 7, whereas buildQueryByCode writes its count under the same
        // key with putInt.
        t.putString(7, String.valueOf(keyValue.count));
        return t;
    }

    /**
     * 提交委托
     */
    public static RecordTable buildOrderRequest(QueryResultBean keyValue) {
        // Same bean as buildOrderRequestV2 but with RecordTable keys; which format goes out
        // depends only on which builder the caller chooses.
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(7, String.valueOf(keyValue.type));
        t.putString(20, keyValue.code);
        t.putString(21, keyValue.name);
        t.putString(22, keyValue.price);
        t.putString(23, keyValue.volume);
        t.putString(5, keyValue.remark);
        return t;
    }

    /**
     * 提交委托(扩展字段格式)
     */
    public static RecordTable2 buildOrderRequestV2(QueryResultBean keyValue) {
        // Each bean field maps to a RecordTable2 key: code to 193, name to 237, price to 1534,
        // volume to 1694 and remark to 190.
        RecordTable2 t = new RecordTable2();
        t.setString(148, keyValue.fundAccount);
        t.setString(2, keyValue.password);
        t.setString(22, String.valueOf(keyValue.type));
        t.setString(193, keyValue.code);
        t.setString(237, keyValue.name);
        t.setString(1534, keyValue.price);
        t.setString(1694, keyValue.volume);
        t.setString(190, keyValue.remark);
        return t;
    }

    /**
     * 带查询标志(25)的查询 [146,218] [146,221]
     */
    public static RecordTable buildFlagQuery(QueryFlagItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(25, String.valueOf(keyValue.flag));
        return t;
    }

    /**
     * 期权 委买
     */
    public static RecordTable buildCreateOrder(TradeRecord keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(5, keyValue.accountId);
        t.putString(20, keyValue.holdingCode);
        t.putString(21, keyValue.contractCode);
        t.putString(7, String.valueOf(keyValue.market));
        t.putString(22, String.valueOf(keyValue.clearType));
        t.putString(23, keyValue.sideName);
        t.putString(24, String.valueOf(keyValue.controlSwitch));
        t.putString(25, keyValue.holderCode);
        t.putString(28, keyValue.typeName);
        t.putString(30, String.valueOf(keyValue.settingWay));
        // TextUtils.isEmpty is true for both null and "", so key 32 is only present when extra1
        // has text; the same rule applies to extra2 and key 38 below.
        if (!TextUtils.isEmpty(keyValue.extra1)) {
            // These two optional fields are written with putChars rather than putString, unlike
            // every other text field in this builder.
            t.putChars(32, keyValue.extra1);
        }

        if (!TextUtils.isEmpty(keyValue.extra2)) {
            t.putChars(38, keyValue.extra2);
        }

        return t;
    }

    /**
     * 历史按股票查询
     */
    public static RecordTable buildQueryByCode(RecordItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(5, keyValue.name);
        t.putString(20, keyValue.code);
        t.putInt(7, keyValue.count);
        return t;
    }

    /**
     * 修改密码 [146,25]: 旧密码(20)、新密码(21)、密码类型(22)
     */
    public static RecordTable buildPasswordChange(ParamItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(20, keyValue.name);
        t.putString(21, keyValue.value);
        t.putString(22, String.valueOf(keyValue.kind));
        return t;
    }

    /**
     * 发送的批量下单数据包
     */
    public static RecordTable buildBatchOrder(EntrustInfo keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.password);
        t.putString(5, keyValue.holderAccount);
        t.putString(20, keyValue.code);
        // Ints such as market, side, offsetFlag, reserved, quantity and fokFlag go through putInt,
        // while priceType is converted to text at key 26 and price stays text at key 25.
        t.putInt(7, keyValue.market);
        t.putInt(21, keyValue.side);
        t.putInt(22, keyValue.offsetFlag);
        t.putInt(23, keyValue.reserved);
        t.putString(24, keyValue.note);
        t.putString(25, keyValue.price);
        t.putInt(31, keyValue.quantity);
        t.putString(26, String.valueOf(keyValue.priceType));
        t.putInt(30, keyValue.fokFlag);
        return t;
    }

    /**
     * 委托详情查询
     */
    public static RecordTable buildOrderDetail(OrderRequest order) {
        // Key layout close to buildBatchOrder, except that quantity sits at 28, securityType is
        // text at 31 and priceType is an int at 26.
        RecordTable t = new RecordTable();
        t.putString(1, order.fundAccount);
        t.putString(2, order.password);
        t.putString(5, order.account);
        t.putString(20, order.contractCode);
        t.putInt(7, order.market);
        t.putInt(21, order.direction);
        t.putInt(22, order.offsetFlag);
        t.putString(23, String.valueOf(order.extra1));
        t.putString(24, order.remark);
        t.putString(25, order.price);
        t.putInt(28, order.quantity);
        t.putString(31, String.valueOf(order.securityType));
        t.putInt(26, order.priceType);
        t.putInt(30, order.fokFlag);
        return t;
    }

    /**
     * 完整登陆
     */
    public static RecordTable buildFullLogin(LoginRequest requestInfo) {
        // The phone number and version are written to the debug log before anything is put in the
        // table.
        Logger.debug(TAG, "phone:" + requestInfo.phone + "version:" + requestInfo.version);
        RecordTable recordTable = new RecordTable();
        Logger.info(TAG, "营业部代码" + requestInfo.fundAccount);
        // Any exception from writing key 4 is printed and swallowed, so building carries on and
        // the remaining fields are still written.
        try {
            recordTable.putString(4, requestInfo.fundAccount);//发送营业部代码
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordTable.putString(20, requestInfo.product);// 产品代码
        recordTable.putInt(24, requestInfo.clientType);// 登陆方式
        recordTable.putInt(7, requestInfo.flag);// 客户标识
        recordTable.putInt(22, requestInfo.subType);// 产品小类
        // The device id comes from the application singleton's mConfigInfo, so QlMobileApp must be
        // initialised before this builder runs.
        recordTable.putString(41, QlMobileApp.getInstance().mConfigInfo.getDeviceId());
        recordTable.putString(33, requestInfo.phone);// 发送手机号码
        packIntPair(1, 1);
        // ByteReader.read from offset 0 returns a new array with all four bytes, so key 45
        // receives a copy of this fixed literal.
        recordTable.putBytes(45, ByteReader.read(new byte[]{1, 1, 5, 0}, 0));
        // 发送版本信息
        recordTable.putString(46, requestInfo.version);
        recordTable.putString(47, Build.MODEL + ":" + Build.VERSION.RELEASE);//手机型号:操作系统版本
        recordTable.putString(2, requestInfo.account);// account
        recordTable.putString(23, requestInfo.password);// password
        // Optional fields imei, macAddress, idCard and remark are replaced by "" when null or
        // empty, so these four keys are always written with a non-null string; language, timeZone
        // and channelCode below are passed as they are.
        recordTable.putString(43, TextUtils.isEmpty(requestInfo.imei) ? "" : requestInfo.imei);// imei
        recordTable.putString(44, TextUtils.isEmpty(requestInfo.macAddress) ? "" : requestInfo.macAddress);// mac地址
        recordTable.putString(48, TextUtils.isEmpty(requestInfo.idCard) ? "" : requestInfo.idCard);
        recordTable.putString(127, TextUtils.isEmpty(requestInfo.remark) ? "" : requestInfo.remark);
        recordTable.putString(49, requestInfo.language);
        recordTable.putString(54, requestInfo.timeZone);// 时区
        recordTable.putString(55, requestInfo.channelCode);
        return recordTable;
    }

    /**
     * 二合一
     * 证券银行账户转帐
     */
    public static RecordTable buildTransferRequest(String fundZh, int nYybdm, String zjzh, String gddm) {
        // Takes plain arguments rather than a bean; nYybdm is the only field written as an int,
        // under key 7.
        RecordTable t = new RecordTable();
        t.putString(1, fundZh);
        t.putInt(7, nYybdm);
        t.putString(20, zjzh);
        t.putString(5, gddm);
        return t;
    }

    /**
     * 市场行情查询
     */
    public static RecordTable buildMarketQuery(CountItem mCountItem) {
        RecordTable t = new RecordTable();
        t.putString(1, mCountItem.fundAccount);
        t.putString(2, mCountItem.password);
        t.putString(5, mCountItem.text);
        t.putString(20, mCountItem.label);
        t.putInt(7, mCountItem.count);
        t.putInt(21, mCountItem.flag);
        return t;
    }

    /**
     * session会话登录---》 是否专业版委托等
     */
    public static RecordTable buildSimpleSession(TextItem loginInfo) {
        RecordTable t = new RecordTable();// 会话字段
        t.putString(1, loginInfo.fundAccount);
        t.putString(2, loginInfo.password);
        return t;
    }

    /**
     * key-value的封包格式 深圳期权b02客户订单
     */
    public static RecordTable buildFieldPairRequest(PairItem obj) {
        RecordTable t = new RecordTable();
        t.putString(1, obj.code);
        t.putString(2, obj.name);
        return t;
    }

    /**
     * 二台一资金余额查询
     */
    public static RecordTable buildAccountInfoQuery(TradeParamBean info) {
        RecordTable t = new RecordTable();
        t.putString(1, info.fundAccount);
        t.putString(2, info.password);
        t.putString(5, info.startDate);
        t.putString(20, info.endDate);
        t.putInt(7, info.pageIndex);
        t.putInt(21, info.pageSize);
        t.putString(23, info.sortField);
        return t;
    }

    /**
     * 下单
     */
    public static RecordTable buildOrderWithFlag(OrderRequest requestInfo,
                                                 int opType, String orderNo) {
        // opType goes as an int under key 6 and orderNo as text under key 22; securityType is
        // converted to text under key 33.
        RecordTable t = new RecordTable();
        t.putString(5, requestInfo.account);
        t.putInt(7, requestInfo.market);
        t.putInt(6, opType);
        t.putString(22, orderNo);
        t.putString(1, requestInfo.fundAccount);
        t.putString(2, requestInfo.password);
        t.putString(8, requestInfo.contractCode);
        t.putString(20, requestInfo.price);
        t.putInt(21, requestInfo.direction);
        t.putString(33, String.valueOf(requestInfo.securityType));
        return t;
    }

    /**
     * 业务状态等查询，非首次登陆
     */
    public static RecordTable buildSessionRequest(RecordEntry requestInfo,
                                                  int qsdm) {
        // The second key carries requestInfo.token rather than a password, and the caller's qsdm
        // is written as an int under key 6.
        RecordTable t = new RecordTable();
        t.putString(1, requestInfo.fundAccount);
        t.putString(2, requestInfo.token);
        t.putInt(6, qsdm);
        return t;
    }

    /**
     * 股东下单(带订单编号)
     */
    public static RecordTable2 buildGpOrderRequest(OrderRequest requestInfo,
                                                   int opType, String orderNo) {
        // Account and password come from gpAccountInfo.basicInfo on the singleton rather than from
        // requestInfo, so both gpAccountInfo and its basicInfo must be set before calling.
        RecordTable2 t = new RecordTable2();
        QlMobileApp mApp = QlMobileApp.getInstance();
        String fundAccount = mApp.gpAccountInfo.basicInfo.accountId;
        String password = mApp.gpAccountInfo.basicInfo.tradePassword;
        t.setString(148, fundAccount);
        t.setString(2, password);
        t.setString(190, requestInfo.account);
        t.setInt(22, requestInfo.market);
        t.setString(183, requestInfo.contractCode);
        t.setString(185, requestInfo.price);
        t.setInt(360, requestInfo.quantity);
        t.setInt(219, requestInfo.direction);
        // The order number travels under key 358.
        t.setString(358, orderNo);
        return t;
    }

    /**
     * 一键单撤
     */
    public static RecordTable buildCancelOrderV2(OrderRequest requestInfo,
                                                 int opType, String orderNo) {
        // Carries quantity (23), direction (21) and opType (24) as ints, with orderNo as text
        // under key 22.
        RecordTable t = new RecordTable();
        t.putString(5, requestInfo.account);
        t.putInt(7, requestInfo.market);
        t.putString(22, orderNo);
        t.putString(1, requestInfo.fundAccount);
        t.putString(2, requestInfo.password);
        t.putString(8, requestInfo.contractCode);
        t.putString(20, requestInfo.price);
        t.putInt(23, requestInfo.quantity);// 下单数量
        t.putInt(21, requestInfo.direction);// 交易方向
        t.putInt(24, opType);
        return t;
    }

    /**
     * 证券转账日志查询
     */
    public static RecordTable buildSettlementQuery(StockItem keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.token);
        t.putString(31, keyValue.detailCode);
        t.putString(32, keyValue.detailName);
        return t;
    }

    /**
     * 股票持仓
     */
    public static RecordTable buildHoldingQuery(AccountEntry keyValue) {
        // The stock code and market are printed at verbose level before the table is built.
        Logger.verbose(TAG, "股票持仓[146,10]" + "--->" + "证券代码:" + keyValue.name
                + "市场:" + keyValue.level);

        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.token);
        t.putString(8, keyValue.name);
        // level, type and flag are ints on the bean and are sent as decimal text under keys 7, 11
        // and 12.
        t.putString(7, String.valueOf(keyValue.level));
        t.putString(11, String.valueOf(keyValue.type));
        t.putString(12, String.valueOf(keyValue.flag));
        return t;
    }

    /**
     * 证券转账银行查询
     */
    public static RecordTable buildBankTransfer(BankTransferBean keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.token);
        t.putString(20, keyValue.bankCode);
        return t;
    }

    /**
     * 二合一转账余额查询
     */
    public static RecordTable buildBankBalanceQuery(BankTransferBean keyValue) {
        // Writes the same seven keys as buildBankTransferLog; that builder adds sequenceNo at 33
        // and remarkNo at 34.
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.token);
        t.putString(20, keyValue.bankCode);
        t.putString(13, keyValue.transferAmount);
        t.putString(22, String.valueOf(keyValue.currency));
        t.putString(14, keyValue.inputPwd);
        t.putInt(6, keyValue.transferType);
        return t;
    }

    /**
     * 证券银行互转
     */
    public static RecordTable buildBankTransferLog(BankTransferBean keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.token);
        t.putString(20, keyValue.bankCode);
        t.putString(13, keyValue.transferAmount);
        t.putString(22, String.valueOf(keyValue.currency));
        t.putString(14, keyValue.inputPwd);
        t.putInt(6, keyValue.transferType);
        t.putString(33, keyValue.sequenceNo);
        t.putString(34, keyValue.remarkNo);
        // The log line masks the token and input password with "***" and prints the account,
        // amount, bank code and transfer type separated by "//".
        Logger.info("证券银行互转-zjzh:", keyValue.fundAccount + "//" + "***" + "//" + keyValue.transferAmount + "//" + "***" + "//"
                + keyValue.bankCode + "//" + keyValue.transferType);
        return t;
    }

    /**
     * 签约业务查询
     */
    public static RecordTable buildBankSignQuery(BankTransferBean keyValue) {
        RecordTable t = new RecordTable();
        t.putString(1, keyValue.fundAccount);
        t.putString(2, keyValue.token);
        // Keys 35, 58 and 69 are always present with empty text and take no value from the bean.
        t.putString(35, "");
        t.putString(58, "");
        t.putString(69, "");
        return t;
    }

    /**
     * 项目验证（卖）
     */
    public static RecordTable buildOrderCheck(OrderRequest requestInfo) {
        RecordTable t = new RecordTable();
        t.putString(1, requestInfo.fundAccount);
        t.putString(2, requestInfo.password);
        t.putString(5, requestInfo.account);
        t.putInt(7, requestInfo.market);
        t.putString(10, requestInfo.status);
        t.putString(21, requestInfo.orderNo);
        return t;
    }

    /**
     * 批量股票下单
     */
    public static RecordTable2 buildQuoteBatchRequest(EntrustInfo keyValue) {
        // Every field, including the numeric market, side, offsetFlag, reserved and price, is sent
        // as text; buildQuoteBatchRequestExt writes the same keys and adds contractType at 2093.
        RecordTable2 t = new RecordTable2();
        t.setString(148, keyValue.fundAccount);
        t.setString(2, keyValue.password);
        t.setString(190, keyValue.holderAccount);
        t.setString(736, keyValue.code);
        t.setString(22, String.valueOf(keyValue.market));
        t.setString(219, String.valueOf(keyValue.side));
        t.setString(1704, keyValue.note);
        t.setString(1750, String.valueOf(keyValue.offsetFlag));
        t.setString(1751, String.valueOf(keyValue.reserved));
        t.setString(185, String.valueOf(keyValue.price));
        return t;
    }

    /**
     * 确认请求 [1,4]，1853 为确认标志
     */
    public static RecordTable2 buildConfirmation(AccountRequest info) {
        // The bean's market string is written under key 1853.
        RecordTable2 t = new RecordTable2();
        t.setString(148, info.code);
        t.setString(2, info.name);
        t.setString(1853, info.market);
        return t;
    }

    /**
     * 帐号、密码加一个参数(553)的查询 [1,36] [1,37] [1,39] [1,48]
     */
    public static RecordTable2 buildAccountValueQuery(AccountRequest info) {
        RecordTable2 t = new RecordTable2();
        t.setString(148, info.code);
        t.setString(2, info.name);
        t.setString(553, info.value);
        return t;
    }

    /**
     * 创建期权查询历史成交请求参数
     */
    public static RecordTable2 buildOptionHistoryQuery(TradeRecordBase keyValue) {
        // Keys 11 and 12 are always sent as 0.
        RecordTable2 t = new RecordTable2();
        t.setString(148, keyValue.fundAccount);
        t.setString(2, keyValue.password);
        t.setInt(11, 0);
        t.setInt(12, 0);
        // message and requestId are written only when both are non-null. A timeText equal to the
        // literal below puts them under 229 and 230; any other timeText puts them under 35 and 36.
        if (keyValue.message != null && keyValue.requestId != null) {
            if (keyValue.timeText.equals("opt_期权历史成交")) {
                t.setString(229, keyValue.message);
                t.setString(230, keyValue.requestId);
            } else {
                t.setString(35, keyValue.message);
                t.setString(36, keyValue.requestId);
            }
        }
        return t;
    }

    /**
     * All four values are sent as text under keys 26 to 29; pageSize 20 and startPos 40 become
     * "20" and "40".
     */
    public static RecordTable buildNewsQuery(NewsQuery news) {
        RecordTable t = new RecordTable();
        t.putString(26, String.valueOf(news.market));
        t.putString(27, news.stockCode);
        t.putString(28, String.valueOf(news.pageSize));
        t.putString(29, String.valueOf(news.startPos));
        return t;
    }

    /**
     * The whole request is a single text field under key 22.
     */
    public static RecordTable buildStringRequest(String requestString) {
        RecordTable t = new RecordTable();
        t.putString(22, requestString);
        return t;
    }

    /**
     * One int field under key 72, the same key buildProductQuery uses for left.
     */
    public static RecordTable buildFlagRequest(int flag) {
        RecordTable t = new RecordTable();
        t.putInt(72, flag);
        return t;
    }

    /**
     * The four rect values go to keys 72, 32, 75 and 76 in that order, which are not consecutive.
     */
    public static RecordTable buildProductQuery(RectBean requestBean) {
        RecordTable t = new RecordTable();
        t.putInt(72, requestBean.left);
        t.putInt(32, requestBean.top);
        t.putInt(75, requestBean.right);
        t.putInt(76, requestBean.bottom);
        return t;
    }

    /**
     * 请求交易账号对账信息
     */
    public static RecordTable2 buildAccountSession(TradeRecordBase accountInfo) {
        // Only account and password, under the RecordTable2 keys 148 and 2.
        RecordTable2 t = new RecordTable2();
        t.setString(148, accountInfo.fundAccount);
        t.setString(2, accountInfo.password);
        return t;
    }

    /**
     * 股东下单
     */
    public static RecordTable2 buildGpOrderRequestV2(OrderRequest requestInfo,
                                                     int opType, String orderNo) {
        // Same credential source and fields as buildGpOrderRequest, but fixed values go under keys
        // 1140 and 723 where that builder writes the order number at 358.
        RecordTable2 t = new RecordTable2();
        QlMobileApp mApp = QlMobileApp.getInstance();
        String fundAccount = mApp.gpAccountInfo.basicInfo.accountId;
        String password = mApp.gpAccountInfo.basicInfo.tradePassword;
        t.setString(148, fundAccount);
        t.setString(2, password);
        t.setString(190, requestInfo.account);
        t.setInt(22, requestInfo.market);
        t.setString(183, requestInfo.contractCode);
        t.setString(185, requestInfo.price);
        t.setInt(360, requestInfo.quantity);
        t.setInt(219, requestInfo.direction);
        t.setInt(1140, 1);
        t.setString(723, "0x0300");
        return t;
    }

    /**
     * 普通下单
     */
    public static RecordTable2 buildOrderSubmitRequest(OrderRequest requestInfo) {
        RecordTable2 t = new RecordTable2();
        t.setString(148, requestInfo.fundAccount);
        t.setString(2, requestInfo.password);
        t.setString(736, requestInfo.contractCode);
        t.setString(190, requestInfo.account);
        // Prefixing "" turns the int into decimal text, as String.valueOf does elsewhere; market 1
        // becomes "1".
        t.setString(22, "" + requestInfo.market);
        t.setString(1704, requestInfo.remark);
        // Key 200 is always "1" for this request.
        t.setString(200, "1");// 停止单触发机制（0：正常触发；1:逆向触发）
        t.setString(219, "" + requestInfo.direction);// 委托方向（39：行权）
        t.setString(360, "" + requestInfo.quantity);
        t.setString(185, "" + requestInfo.price);
        return t;
    }
    /**
     *客户端订阅行情
     */
    public static RecordTable2 buildPushSubscribe(DetailItem item) {
        // type and flag are turned into text under keys 22 and 360; the other fields are copied
        // unchanged.
        RecordTable2 t = new RecordTable2();
        t.setString(190, item.code);
        t.setString(148, item.name);
        t.setString(2, item.market);
        t.setString(22, "" + item.type);
        t.setString(360, "" + item.flag);
        t.setString(2092, item.remark);
        t.setString(2093, item.extra);
        return t;
    }

    /**
     * 批量股票下单
     */
    public static RecordTable2 buildQuoteBatchRequestExt(EntrustInfo keyValue) {
        // Identical to buildQuoteBatchRequest apart from the extra contractType under key 2093.
        RecordTable2 t = new RecordTable2();
        t.setString(148, keyValue.fundAccount);
        t.setString(2, keyValue.password);
        t.setString(190, keyValue.holderAccount);
        t.setString(736, keyValue.code);
        t.setString(22, String.valueOf(keyValue.market));
        t.setString(219, String.valueOf(keyValue.side));
        t.setString(1704, keyValue.note);
        t.setString(1750, String.valueOf(keyValue.offsetFlag));
        t.setString(1751, String.valueOf(keyValue.reserved));
        t.setString(185, String.valueOf(keyValue.price));
        t.setString(2093, keyValue.contractType);
        return t;
    }

    /**
     * QQ登录请求
     */

    public static RecordTable buildQqLogin() {
        QlMobileApp mApp = QlMobileApp.getInstance();
        // Credentials are taken from qqAccountInfo.basicInfo on the application singleton; before an
        // options login both are empty.
        String fundAccount=mApp.qqAccountInfo.basicInfo.accountId;
        String passWord=mApp.qqAccountInfo.basicInfo.tradePassword;
        // The table holds only keys 1 and 2, so it carries nothing more than the credentials read
        // above.
        RecordTable recordTable = new RecordTable();
        recordTable.putString(1, fundAccount);
        recordTable.putString(2, passWord);
        return recordTable;
    }

    // 高16位放value1，低16位放value2
    public static int packIntPair(int value1, int value2) {
        // value2 is ORed in without masking, so it must lie in 0..65535 or it overwrites the high
        // half; packIntPair(1, 1) gives 65536 | 1 = 65537, and a value1 of 0x8000 or more makes
        // the result negative.
        return (value1 << 16) | (value2);
    }
}
