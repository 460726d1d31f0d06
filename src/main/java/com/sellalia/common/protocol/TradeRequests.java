package com.sellalia.common.protocol;

import com.sellalia.common.bean.AccountUpdateRequest;
import com.sellalia.common.bean.BaseRecord;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.NameCodeItem;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StringRecord;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.net.frame.MessageListener;

/**
 * Requests that go through either trade client (options or stock) as a MessageListener; the
 * request tables come from RequestTableBuilder (RecordTable) and RequestParamFactory (RecordTable2).
 */
public class TradeRequests {

    /** 按配置的功能号查询: branch 为主功能号, channel 为子功能号 */
    public static int sendQuery(MessageListener client, BaseRecord record) {
        // Goes through handleMdbf with a RequestTableBuilder table; the returned int is whatever
        // the client returns.
        return client.handleMdbf(record.branch, record.channel, RequestTableBuilder.buildGradeQuery(record));
    }

    /** 同上, 扩展字段格式 (期权资料) */
    public static int sendOptQuery(MessageListener client, BaseRecord record) {
        // Same branch/channel routing as sendQuery, but the table comes from RequestParamFactory
        // and goes through handlePacket.
        return client.handlePacket(record.branch, record.channel, RequestParamFactory.buildGenericParams(record));
    }

    /** 以当前期权账号发送配置的功能号 (扩展字段格式) */
    public static int sendFunction(MessageListener client, int mainType, int childType) {
        return client.handlePacket(mainType, childType, RequestParamFactory.buildAccountParams());
    }

    /** 以当前期权账号发送配置的功能号 */
    public static int sendFunctionAlt(MessageListener client, int mainType, int childType) {
        // Takes no record; the table is built from the current options login only.
        return client.handleMdbf(mainType, childType, RequestTableBuilder.buildQqLogin());
    }

    /** 账号查询 (扩展字段格式) */
    public static int requestQuery(MessageListener client, BaseRecord record, int mainType, int childType) {
        return client.handlePacket(mainType, childType, RequestParamFactory.buildGenericParams(record));
    }

    /** 按日期查询: name 为开始日期, code 为结束日期 */
    public static int sendDateQuery(MessageListener client, NameCodeItem item, int mainType, int childType) {
        // Key 148 takes the fund account and key 2 the password; the start date (name) goes to 229
        // and the end date (code) to 230.
        RecordTable2 t = new RecordTable2();
        t.setString(148, item.fundAccount);
        t.setString(2, item.password);
        t.setString(229, item.name);
        t.setString(230, item.code);
        return client.handlePacket(mainType, childType, t);
    }

    /** 分页查询流水 */
    public static int queryRecords(MessageListener client, TradeRecordBase record, int mainType, int childType) {
        return client.handlePacket(mainType, childType, RequestTableBuilder.buildOptionHistoryQuery(record));
    }

    /** 历史查询 */
    public static int queryHistory(MessageListener client, StockItem item, int mainType, int childType) {
        return client.handlePacket(mainType, childType, RequestParamFactory.buildDatedParams(item));
    }

    /** 账户基本资料 [1,48] */
    public static int queryAccountBase(MessageListener client, AccountRequest info) {
        return client.handlePacket(1, 48, RequestTableBuilder.buildAccountValueQuery(info));
    }

    /** 平台登录/消息列表 [108,153] */
    public static int queryMessages(MessageListener client, String account, String password, String code) {
        // Same arguments as requestToken but a different builder (buildStringParams); the two are
        // not interchangeable.
        return client.handlePacket(108, 153, RequestParamFactory.buildStringParams(account, password, code));
    }

    /** 取令牌 [108,152] */
    public static int requestToken(MessageListener client, String account, String password, String code) {
        return client.handlePacket(108, 152, RequestParamFactory.buildCodeParams(account, password, code));
    }

    /** 协议/风险提示确认 [1,4] */
    public static int sendRiskSign(MessageListener client, StringRecord record) {
        return client.handlePacket(1, 4, RequestParamFactory.buildNoticeParams(record));
    }

    /** 客户资料查询 [1,32] */
    public static int queryAccountInfo(MessageListener client, AccountRequest info) {
        RecordTable2 t = new RecordTable2();
        // Here code goes into key 148 and name into key 2, the same keys that carry account and
        // password in sendDateQuery.
        t.setString(148, info.code);
        t.setString(2, info.name);
        return client.handlePacket(1, 32, t);
    }

    /** 客户资料修改 [1,33] */
    public static int updateAccountInfo(MessageListener client, AccountUpdateRequest request) {
        return client.handlePacket(1, 33, RequestParamFactory.buildFundParams(request));
    }

    /** 修改预留信息 [1,60] */
    public static int modifyReservedInfo(MessageListener client, String info, String account, String password) {
        // The info argument comes first here but is passed last to the builder, after account and
        // password.
        return client.handlePacket(1, 60, RequestParamFactory.buildStringParams(account, password, info));
    }

    /** 签约状态查询 [146,248] */
    public static int queryAccount(MessageListener client, String account, String password) {
        // This RecordTable is filled with putString and sent through handleMdbf, unlike the
        // RecordTable2 requests.
        RecordTable t = new RecordTable();
        t.putString(1, account);
        t.putString(2, password);
        return client.handleMdbf(146, 248, t);
    }

    /** 组合持仓查询 [5,1] */
    public static int sendQuery(MessageListener client, RecordEntry entry) {
        // Overloads sendQuery(BaseRecord); the static argument type picks which request is sent.
        return client.handlePacket(5, 1, RequestParamFactory.buildSessionParams(entry));
    }

    /** 组合资金查询 [5,2] */
    public static int sendFlaggedQuery(MessageListener client, RecordEntry entry, String flag) {
        return client.handlePacket(5, 2, RequestParamFactory.buildSessionParams(entry, flag));
    }
}
