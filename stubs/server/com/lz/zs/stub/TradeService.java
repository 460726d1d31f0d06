// Stand-in for the options (期权) and stock (股票) trade servers: the [146,0] key exchange, [146,1]
// login and the [146,*] / RecordTable2 ([16,*], [18,*], [3,0], [5,*], [6,2], ...) requests of the trade
// screens, answered from the Broker's books.
package com.lz.zs.stub;

import com.lz.zs.stub.Broker.Account;
import com.lz.zs.stub.Broker.Bank;
import com.lz.zs.stub.Broker.Order;
import com.lz.zs.stub.Broker.Position;
import com.lz.zs.stub.Broker.Refused;
import com.lz.zs.stub.Broker.Trade;
import com.lz.zs.stub.Broker.Transfer;
import com.lz.zs.stub.FrameServer.Request;
import com.lz.zs.stub.FrameServer.StandInError;
import com.lz.zs.stub.Market.Instrument;
import com.lz.zs.stub.Market.Quote;
import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TradeService implements FrameServer.Handler {
    /** the empty answer of a query, as the trade screens expect it */
    static final String NO_RECORDS = "结果集没有记录";
    private static final String ACCOUNT = "trade.account";

    private final String kind;
    private final Broker broker;
    private final Market market;
    private final String serverName;

    private final List<String[]> questions;
    private final List<String[]> todos;
    /** the login answer's further fields per account ([login]; AccountInfo.readBasicInfo reads them from 130 on) */
    private final Map<Account, Map<Integer, String>> loginFields = new HashMap<Account, Map<Integer, String>>();
    /** login fields: the agreement's code and text (电子签名约定书), the reserved text (预留信息) */
    static final int AGREEMENT_CODE = 133, AGREEMENT_TEXT = 134, RESERVED_INFO = 188;
    /** the accounts that signed their agreement */
    private final Set<String> signedAgreement = new HashSet<String>();
    /** the stocks' risk levels (R1-R5, [suitability]) that the suitability check weighs the account's (C1-C5) against */
    private final Map<String, String> productRisk = new HashMap<String, String>();
    /** the combination strategies' names by code ([strategy]) */
    private final Map<String, String> strategyNames = new HashMap<String, String>();

    TradeService(String kind, Broker broker, String serverName, StandInData data) {
        this.kind = kind;
        this.broker = broker;
        this.questions = data.section("risk");
        this.todos = data.section("todo");
        for (String[] x : data.section("login")) {
            loginFields.computeIfAbsent(broker.account(x[0]), k -> new LinkedHashMap<Integer, String>()).put(Integer.valueOf(x[1]), x[2]);
        }
        for (String[] x : data.section("suitability")) {
            productRisk.put(x[0], x[1]);
        }
        for (String[] x : data.section("strategy")) {
            strategyNames.put(x[0], x[1]);
        }
        this.market = broker.market();
        this.serverName = serverName;
    }

    private boolean stocks() {
        return Broker.STOCK.equals(kind);
    }

    /** one request at a time against the books, which the ticker also fills */
    @Override
    public void handle(Request r) throws Exception {
        synchronized (broker) {
            answer(r);
        }
    }

    private void answer(Request r) throws Exception {
        if (r.main() == 146 && r.child() == 0) {
            handshake(r);
            return;
        }
        if (r.main() == 146 && r.child() == 1) {
            login(r);
            return;
        }
        // the dead heartbeats of the old clients ([146,217]/[146,2] with page 1) get no answer
        if (r.main() == 146 && r.pageId() == 1 && (r.child() == 217 || r.child() == 2)) {
            return;
        }
        // the SMS codes and the market status carry no account
        if (r.main() == 150 || (r.main() == 146 && (r.child() == 70 || r.child() == 71 || r.child() == 72 || r.child() == 253))) {
            sms(r);
            return;
        }
        if (r.main() == 146 && r.child() == 73) {
            r.reply(Tables.row(20, "1", 21, market.minutesGone() < Market.SESSION_MINUTES ? "交易中" : "已收市"));
            return;
        }
        if (r.isTable2()) {
            table2(r);
            return;
        }
        if (r.main() != 146) {
            throw unknown(r);
        }
        Account a = auth(r);
        RecordTable t = r.table();
        try {
            switch (r.child()) {
                case 2: r.reply(funds(a)); break;
                case 10: r.reply(rows(positionRows(a, true))); break;
                case 19: codeLookup(r, t); break;
                case 25: password(r, a, t.getInt(22), t.getString(20), t.getString(21)); break;
                case 26: stockMax(r, a, t); break;
                case 27: stockOrder(r, a, t); break;
                case 3: case 5: case 7: r.reply(rows(stockOrderRows(a, r.child()))); break;
                case 28: stockCancel(r, a, t); break;
                case 40: banks(r, a); break;
                case 41: case 43: transfer(r, a, t); break;
                case 44: r.reply(rows(transferRows(a))); break;
                case 254: r.reply(bankBalance(a)); break;
                case 212: maxQuantity(r, a, t); break;
                case 213: order(r, a, t); break;
                case 214: cancel(r, a, t); break;
                case 215: lockable(r, a, t); break;
                case 216: lock(r, a, t); break;
                case 217: r.reply(funds(a)); break;
                case 218: r.reply(rows(positionRows(a, false))); break;
                case 221: r.reply(rows(orderRows(a, false, false))); break;
                case 222: r.reply(rows(orderRows(a, true, false))); break;
                case 224: r.reply(rows(tradeRows(a, String.valueOf(market.today()), String.valueOf(market.today())))); break;
                case 243: r.reply(rows(tradeRows(a, t.getString(35), t.getString(36)))); break;
                case 226: r.reply(rows(exercisable(a))); break;
                case 228: r.reply(rows(lockRows(a, false))); break;
                case 245: r.reply(rows(lockRows(a, true))); break;
                case 21: r.reply(rows(agreements(a))); break;
                case 22: sign(r, a, t); break;
                case 231: autoExercise(r, a, t); break;
                case 232: r.reply(rows(autoExerciseRows(a))); break;
                case 237: case 240: r.reply(rows(orderRows(a, false, true))); break;
                case 238: r.reply(rows(assigned(a))); break;
                case 248: signingStatus(r, a); break;
                case 252: contract(r, a, t); break;
                default: throw unknown(r);
            }
        } catch (Refused e) {
            r.error(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- key exchange and login

    /**
     * [146,0]: the request came under the default key; the client keys itself from the 1024 random
     * bytes of its field 21 until it reads this answer's random string, and from that string after.
     */
    private void handshake(Request r) {
        int len = r.bodyLength();
        if (len >= 1025) {
            byte[] random = new byte[1024];
            System.arraycopy(r.bytes(), 16 + len - 1025, random, 0, 1024);
            byte[] k = new byte[17];
            CryptoUtil.deriveKey(random, 1024, k, 16);
            r.conn.handshakeKey = k;
        }
        byte[] rnd = new byte[16];
        CryptoUtil.fillRandom(rnd, 16);
        StringBuilder s = new StringBuilder();
        for (byte b : rnd) {
            s.append(String.format("%02x", b));
        }
        String secret = s.toString();
        RecordTable t = Tables.row(20, serverName + " 127.0.0.1:" + r.conn.socket.getLocalPort(), 21, secret);
        r.key = null;
        r.reply(t);
        byte[] k = new byte[17];
        CryptoUtil.deriveKey(secret.getBytes(StandardCharsets.US_ASCII), secret.length(), k, 16);
        r.conn.sessionKey = k;
    }

    /** [146,1]: account (2) and password (23); two tables: basic info and the shareholders */
    private void login(Request r) throws StandInError {
        RecordTable t = r.table();
        Account a = broker.account(kind + ":" + t.getString(2));
        if (a == null) {
            throw new StandInError("账号不存在");
        }
        if (!a.passwords.get(Broker.TRADE_PASSWORD).equals(t.getString(23))) {
            throw new StandInError("交易密码错误");
        }
        r.conn.state.put(ACCOUNT, a);
        Tables.Rows basic = new Tables.Rows().add()
                .put(1, a.id).put(23, a.name).put(4, a.branch).put(34, 100).put(35, 100)
                .put(21, "0").put(56, "0").put(59, "0").put(57, "127.0.0.1").put(58, "00:00:00:00:00:00")
                .put(100, a.passwords.get(Broker.TRADE_PASSWORD)).put(101, broker.token(a)).put(110, "0x0300=0x1,0x2")
                .put(115, a.branch).put(120, a.phone).put(121, a.id + "@broker.example").put(122, a.risk)
                .put(123, "0").put(124, a.lastLoginDate == 0 ? "" : a.lastLoginDate + " " + String.format("%06d", a.lastLoginTime))
                .put(126, "");
        for (Map.Entry<Integer, String> e : login(a).entrySet()) {
            basic.put(e.getKey(), e.getValue());
        }
        a.lastLoginDate = market.today();
        a.lastLoginTime = broker.time();
        Tables.Rows holders = new Tables.Rows();
        boolean first = true;
        for (Broker.Holder h : a.holders) {
            holders.add().put(5, h.account).put(7, h.market).put(6, quoteMarket(h.market)).put(118, first ? 1 : 0);
            first = false;
        }
        r.reply(basic.table(), holders.table());
    }

    /** the quote market of a trade market: options 18/19, stocks 1/2 */
    private int quoteMarket(int tradeMarket) {
        return stocks() ? tradeMarket : tradeMarket == 2 ? 19 : 18;
    }

    /** the trade market (1 Shanghai, 2 Shenzhen) of an instrument */
    private static int tradeMarket(Instrument ins) {
        return ins.market == 2 || ins.market == 19 ? 2 : 1;
    }

    /**
     * The account of the request: field 1 (148 in RecordTable2) names the link's logged-in account and
     * field 2, where the screen sends it, carries its password or session token (the link's login
     * stands for a request that sends none, as the stock order page's max-quantity and code queries).
     */
    private Account auth(Request r) throws StandInError {
        String id, pw;
        if (r.isTable2()) {
            RecordTable2 t = r.table2();
            id = Tables.string(t, 148);
            pw = Tables.string(t, 2);
        } else {
            RecordTable t = r.table();
            id = t.getString(1);
            pw = t.getString(2);
        }
        Account a = r.conn.get(ACCOUNT);
        if (a == null) {
            throw new StandInError("请先登录");
        }
        if (!a.id.equals(id.trim())) {
            throw new StandInError("资金账号与登录账号不符");
        }
        if (pw != null && pw.length() > 0 && !broker.accepts(a, pw)) {
            throw new StandInError("交易密码错误");
        }
        broker.matchAll(a);
        return a;
    }

    private RecordTable rows(Tables.Rows rows) throws Refused {
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table();
    }

    // ---------------------------------------------------------------- funds and positions

    /** [146,217] / [146,2]: the account's money; options: 53 the risk degree as the risk tip reads it ("92.50%") */
    private RecordTable funds(Account a) {
        double value = broker.marketValue(a), margin = broker.usedMargin(a), pl = 0;
        for (Position p : a.positions) {
            pl += broker.profit(p);
        }
        double total = a.cash + value, available = broker.available(a);
        double risk = total > 0 ? margin / total * 100 : 0;
        if (stocks()) {
            return Tables.row(46, money(total), 23, money(available), 24, money(value), 20, money(pl),
                    22, money(a.cash), 25, money(a.frozen), 27, money(available));
        }
        return Tables.row(20, String.format("%.2f", risk), 21, String.format("%.2f", risk), 22, money(a.cash),
                23, money(available), 24, money(margin), 25, money(a.frozen), 26, money(value),
                27, money(Math.max(0, available)), 28, money(pl), 46, money(total), 53, String.format("%.2f%%", risk));
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    /**
     * positions: options (218) with side and covered flag; stocks (10) with the cost in 34 (the strategy
     * screen's 成本价, where the options have the quantity available); 40 and 48 the average price
     */
    private Tables.Rows positionRows(Account a, boolean stockList) {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            Instrument ins = p.ins;
            if (stocks() != (ins.kind == Market.STOCK) && !(stockList && ins.kind == Market.STOCK)) {
                continue;
            }
            double last = market.lastPrice(ins);
            int mult = ins.kind == Market.STOCK ? 1 : ins.multiplier;
            double value = last * mult * p.qty;
            rows.add().put(5, a.holder(tradeMarket(ins))).put(7, tradeMarket(ins)).put(20, ins.code)
                    .put(21, ins.isOption() ? ins.underlying.code : ins.name)
                    .put(23, ins.isOption() ? String.valueOf(ins.callPut) : "")
                    .put(24, String.valueOf(p.available())).put(26, String.valueOf(p.side))
                    .put(27, ins.name).put(28, String.valueOf(p.covered)).put(29, String.valueOf(p.frozen))
                    .put(31, String.valueOf(p.qty)).put(32, money(broker.profit(p)))
                    .put(33, money(p.cost * mult * p.qty)).put(34, stockList ? ins.format(p.cost) : String.valueOf(p.available()))
                    .put(35, String.valueOf(p.frozen)).put(36, String.valueOf(p.todayOpen)).put(37, money(value))
                    .put(38, money(broker.profit(p)))
                    .put(39, p.cost > 0 ? String.format("%.2f", (last / p.cost - 1) * (p.side == 0 ? 100 : -100)) : "0.00")
                    .put(40, ins.format(p.cost)).put(41, ins.format(last)).put(48, ins.format(p.cost))
                    .put(50, ins.isOption() ? ins.format(ins.strike) : "").put(52, money(broker.profit(p)))
                    .put(53, ins.name).put(54, ins.isOption() ? String.valueOf(ins.expiry) : "")
                    .put(8, ins.code).put(1, ins.name);
        }
        return rows;
    }

    // ---------------------------------------------------------------- orders

    private Instrument instrument(String code) throws Refused {
        Instrument ins = market.find(code);
        if (ins == null || (stocks() ? ins.kind != Market.STOCK : !ins.isOption() && ins.kind != Market.STOCK)) {
            throw new Refused("合约代码不存在");
        }
        return ins;
    }

    private static double price(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int number(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** [146,212]: most contracts that can be bought (page 21) or sold (page 22), in field 27 */
    private void maxQuantity(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = instrument(t.getString(20));
        int side = r.pageId() == 22 ? 2 : r.pageId() == 21 ? 1 : t.getInt(21);
        int offset = t.getInt(22) == 2 ? 2 : 1;
        long n = broker.maxQuantity(a, ins, side, offset, number(t.getString(23)) == 1 ? 1 : 0, price(t.getString(25)));
        r.reply(Tables.row(27, String.valueOf(n), 20, ins.code));
    }

    /** [146,213]: an option order: contract 20, side 21, open/close 22, covered 23, price 25, count 28 */
    private void order(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = instrument(t.getString(20));
        int side = t.getInt(21), offset = t.getInt(22);
        if ((side != 1 && side != 2) || (offset != 1 && offset != 2)) {
            throw new Refused("买卖方向错误");
        }
        Order o = broker.place(a, ins, holder(a, t.getString(5), ins), side, offset, number(t.getString(23)) == 1 ? 1 : 0,
                t.getInt(26), price(t.getString(25)), t.getInt(28));
        r.reply(Tables.row(29, o.no, 20, ins.code, 21, o.status));
    }

    private String holder(Account a, String given, Instrument ins) throws Refused {
        String h = a.holder(tradeMarket(ins));
        if (!given.trim().isEmpty() && !given.trim().equals(h)) {
            boolean known = false;
            for (Broker.Holder x : a.holders) {
                known |= x.account.equals(given.trim());
            }
            if (!known) {
                throw new Refused("股东账号不存在");
            }
            return given.trim();
        }
        return h;
    }

    /** [146,214]: cancels the order numbered in field 20 */
    private void cancel(Request r, Account a, RecordTable t) throws Refused {
        Order o = broker.cancel(a, t.getString(20));
        r.reply(Tables.row(20, o.no, 21, "撤单成功"));
    }

    /** orders of today: all, only those that can be cancelled, or only exercises */
    private Tables.Rows orderRows(Account a, boolean cancellable, boolean exercises) {
        Tables.Rows rows = new Tables.Rows();
        for (Order o : a.orders) {
            if ((cancellable && !o.open()) || exercises != "行权".equals(o.kind) || (!exercises && !o.kind.isEmpty())) {
                continue;
            }
            Instrument ins = o.ins;
            rows.add().put(5, o.holder).put(7, tradeMarket(ins)).put(20, o.no).put(21, ins.name)
                    .put(22, o.priceType == 0 ? "" : String.valueOf(o.priceType)).put(23, sideText(o))
                    .put(24, ins.code).put(25, String.format("%06d", o.time)).put(26, String.valueOf(o.date))
                    .put(27, ins.isOption() ? ins.underlying.code : ins.code)
                    .put(30, offsetText(o)).put(32, String.valueOf(o.offset)).put(33, ins.name)
                    .put(38, String.valueOf(o.qty)).put(39, ins.format(o.price)).put(42, o.status)
                    .put(46, o.covered == 1 ? "备兑" : ins.isOption() ? (ins.callPut == 'C' ? "认购" : "认沽") : "")
                    .put(53, ins.format(o.price)).put(62, ins.format(o.avgPrice())).put(63, String.valueOf(o.filled))
                    .put(64, String.valueOf(o.cancelled)).put(8, ins.code).put(1, ins.name);
        }
        return rows;
    }

    private static String sideText(Order o) {
        return o.side == 1 ? "买入" : "卖出";
    }

    private static String offsetText(Order o) {
        return o.offset == 1 ? "开仓" : o.offset == 2 ? "平仓" : "";
    }

    /** trades between two dates (yyyymmdd; empty = open) */
    private Tables.Rows tradeRows(Account a, String from, String to) {
        Tables.Rows rows = new Tables.Rows();
        for (Trade t : a.trades) {
            String d = String.valueOf(t.date);
            if ((!from.trim().isEmpty() && d.compareTo(from.trim()) < 0) || (!to.trim().isEmpty() && d.compareTo(to.trim()) > 0)) {
                continue;
            }
            rows.add().put(5, t.holder).put(7, tradeMarket(t.ins)).put(20, t.orderNo).put(21, t.ins.name)
                    .put(23, t.side == 1 ? "买入" : "卖出").put(24, t.ins.code).put(25, String.format("%06d", t.time))
                    .put(26, String.valueOf(t.date)).put(27, t.ins.isOption() ? t.ins.underlying.code : t.ins.code)
                    .put(30, t.offset == 1 ? "开仓" : t.offset == 2 ? "平仓" : "").put(32, String.valueOf(t.offset))
                    .put(33, t.ins.name).put(34, t.no).put(38, String.valueOf(t.qty)).put(39, t.ins.format(t.price))
                    .put(62, t.ins.format(t.price)).put(63, String.valueOf(t.qty))
                    .put(41, money(t.price * t.qty * (t.ins.kind == Market.STOCK ? 1 : t.ins.multiplier)));
        }
        return rows;
    }

    /** [146,252]: a contract's details for the order screen */
    private void contract(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = instrument(t.getString(20));
        Quote q = market.quote(ins);
        // 28 and 29 are the underlying's code and name (the order, exercise and auto-exercise screens' 证券代码);
        // 21 is the contract's name (合约名称, as in the cancel list), which the strategy order shows
        // 27 is an option's strike (the order screen's 行权价, the exercise confirm's 行权价格)
        r.reply(Tables.row(20, ins.code, 28, ins.isOption() ? ins.underlying.code : ins.code,
                29, ins.isOption() ? ins.underlying.name : ins.name, 27, ins.format(ins.isOption() ? ins.strike : q.last), 7, tradeMarket(ins),
                23, ins.isOption() ? String.valueOf(ins.callPut) : "", 36, "0",
                41, ins.isOption() ? String.valueOf(ins.expiry) : "",
                42, ins.isOption() ? money(broker.margin(ins, 1)) : "0.00", 22, a.holder(tradeMarket(ins)),
                21, ins.name, 24, ins.isOption() ? ins.format(ins.strike) : "",
                25, String.valueOf(ins.multiplier)));
    }

    private void password(Request r, Account a, int kind, String old, String now) throws Refused {
        broker.changePassword(a, kind, old, now);
        r.reply(Tables.row(20, "0", 21, "密码修改成功"));
    }

    // ---------------------------------------------------------------- stocks

    /** [146,19]: the market of a code */
    private void codeLookup(Request r, RecordTable t) throws StandInError {
        Instrument ins = market.find(t.getString(8));
        if (ins == null || ins.kind != Market.STOCK) {
            throw new StandInError("证券代码不存在");
        }
        r.reply(Tables.row(8, ins.code, 7, tradeMarket(ins), 20, "Y", 19, ins.name));
    }

    /** [146,26]: most shares that can be traded, as a number in field 23 */
    private void stockMax(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = instrument(t.getString(8));
        int side = t.getInt(21) == 2 ? 2 : 1;
        r.reply(Tables.row(23, (int) broker.maxQuantity(a, ins, side, 0, 0, price(t.getString(20)))));
    }

    /** [146,27]: a stock order: code 8, price 20, count 23, side 21; the answer text in field 19 */
    private void stockOrder(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = instrument(t.getString(8));
        int side = t.getInt(21) == 2 ? 2 : 1;
        Order o = broker.place(a, ins, holder(a, t.getString(5), ins), side, 0, 0, number(t.getString(22)) == 0 ? 1 : 6,
                price(t.getString(20)), number(t.getString(23)));
        r.reply(Tables.row(19, "委托成功，委托编号:" + o.no, 21, o.no));
    }

    /** stock orders: trades (3), all (5), those that can be cancelled (7); 39/38/41 are the order's price, count and filled count */
    private Tables.Rows stockOrderRows(Account a, int child) {
        Tables.Rows rows = new Tables.Rows();
        if (child == 3) {
            for (Trade x : a.trades) {
                if (x.ins.kind == Market.STOCK && x.date == market.today()) {
                    rows.add().put(5, x.holder).put(7, tradeMarket(x.ins)).put(8, x.ins.code).put(9, x.ins.name)
                            .put(10, "已成").put(22, x.side == 1 ? "买入" : "卖出").put(23, x.ins.format(x.price))
                            .put(24, String.valueOf(x.qty)).put(25, String.valueOf(x.qty)).put(21, String.format("%06d", x.time)).put(35, x.orderNo)
                            .put(43, x.no).put(38, money(x.price * x.qty)).put(69, x.holder);
                }
            }
            return rows;
        }
        for (Order o : a.orders) {
            if (o.ins.kind != Market.STOCK || (child == 7 && !o.open())) {
                continue;
            }
            rows.add().put(5, o.holder).put(7, tradeMarket(o.ins)).put(8, o.ins.code).put(9, o.ins.name)
                    .put(10, o.status).put(22, sideText(o)).put(23, o.ins.format(o.price)).put(24, String.valueOf(o.qty))
                    .put(25, String.valueOf(o.filled)).put(26, o.ins.format(o.avgPrice())).put(33, o.ins.code)
                    .put(35, o.no).put(36, o.ins.name).put(42, o.ins.format(o.price)).put(43, o.no).put(46, o.status)
                    .put(69, o.holder).put(21, String.format("%06d", o.time)).put(20, String.valueOf(market.today()))
                    .put(39, o.ins.format(o.price)).put(38, String.valueOf(o.qty)).put(41, String.valueOf(o.filled));
        }
        return rows;
    }

    /** [146,28]: cancels a stock order: its number in field 21 (or 10) */
    private void stockCancel(Request r, Account a, RecordTable t) throws Refused {
        String no = t.getString(21).trim().isEmpty() ? t.getString(10) : t.getString(21);
        Order o = broker.cancel(a, no);
        r.reply(Tables.row(19, "撤单成功", 21, o.no));
    }

    // ---------------------------------------------------------------- exercise and locks

    private Tables.Rows exercisable(Account a) {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            if (p.ins.isOption() && p.side == 0) {
                rows.add().put(5, a.holder(tradeMarket(p.ins))).put(7, tradeMarket(p.ins)).put(20, p.ins.code)
                        .put(23, String.valueOf(p.ins.callPut)).put(24, String.valueOf(p.available()))
                        .put(26, "0").put(31, String.valueOf(p.available())).put(32, String.valueOf(p.frozen))
                        .put(40, p.ins.format(market.lastPrice(p.ins))).put(48, p.ins.format(p.cost))
                        .put(50, p.ins.format(p.ins.strike)).put(53, p.ins.name).put(38, money(exerciseProfit(p)));
            }
        }
        return rows;
    }

    /** 行权盈亏: what exercising the available contracts at the underlying's last price gains over their cost */
    private double exerciseProfit(Position p) {
        double s = market.lastPrice(p.ins.underlying);
        double intrinsic = Math.max(0, p.ins.callPut == 'C' ? s - p.ins.strike : p.ins.strike - s);
        return (intrinsic - p.cost) * p.ins.multiplier * p.available();
    }

    /** [146,238]: short positions assigned at expiry; the screen reads field 20 as the contract name */
    private Tables.Rows assigned(Account a) {
        Tables.Rows rows = new Tables.Rows();
        for (Trade x : a.assigned) {
            rows.add().put(5, x.holder).put(7, tradeMarket(x.ins)).put(20, x.ins.name).put(21, x.ins.code)
                    .put(22, x.ins.underlying.code).put(23, String.valueOf(x.ins.callPut)).put(24, String.valueOf(x.qty))
                    .put(25, x.ins.format(x.price)).put(26, String.valueOf(x.qty * x.ins.multiplier))
                    .put(27, money(x.price * x.qty * x.ins.multiplier)).put(28, x.side == 1 ? "买入" : "卖出")
                    .put(29, String.valueOf(x.date)).put(30, x.covered == 1 ? "备兑" : "");
        }
        return rows;
    }

    /** [146,21]: whether the automatic-exercise agreement is signed, per market (7, 26) */
    private Tables.Rows agreements(Account a) {
        Tables.Rows rows = new Tables.Rows();
        for (Broker.Holder h : a.holders) {
            rows.add().put(7, h.market).put(5, h.account).put(26, a.signed.contains(h.market) ? 1 : 0);
        }
        return rows;
    }

    /** [146,22]: signs the agreement for the market in field 7 */
    private void sign(Request r, Account a, RecordTable t) throws Refused {
        int m = number(t.getString(7));
        if (a.holder(m).isEmpty()) {
            throw new Refused("股东账号不存在");
        }
        synchronized (broker) {
            a.signed.add(m);
        }
        r.reply(Tables.row(19, "协议签署成功", 7, m));
    }

    /**
     * [146,231]: sets (24 = 1) or deletes (24 = 0) the automatic exercise of a contract: code 21 (or
     * 20), setting type 22, strategy value 23, contract type 28, way 30.
     */
    private void autoExercise(Request r, Account a, RecordTable t) throws Refused {
        String code = t.getString(21).trim().isEmpty() ? t.getString(20).trim() : t.getString(21).trim();
        Instrument ins = instrument(code);
        synchronized (broker) {
            if (number(t.getString(24)) == 0) {
                if (a.autoExercise.remove(ins.code) == null) {
                    throw new Refused(NO_RECORDS);
                }
                r.reply(Tables.row(19, "删除成功"));
                return;
            }
            if (!a.signed.contains(tradeMarket(ins))) {
                throw new Refused("请先签署协议行权协议");
            }
            a.autoExercise.put(ins.code, new String[]{t.getString(22), t.getString(23), t.getString(28), t.getString(30),
                    broker.nextNo()});
        }
        r.reply(Tables.row(19, "设置成功"));
    }

    private Tables.Rows autoExerciseRows(Account a) {
        Tables.Rows rows = new Tables.Rows();
        for (java.util.Map.Entry<String, String[]> e : a.autoExercise.entrySet()) {
            Instrument ins = market.find(e.getKey());
            String[] v = e.getValue();
            rows.add().put(25, v[3]).put(20, ins.code).put(5, a.holder(tradeMarket(ins))).put(7, tradeMarket(ins))
                    .put(21, "0").put(29, market.tradingDaysTo(ins.expiry)).put(22, v[0]).put(33, "1").put(23, v[1])
                    .put(30, number(v[4])).put(37, "").put(28, v[2]).put(36, "").put(27, ins.name);
        }
        return rows;
    }

    /** [146,245] shares that can be locked / [146,228] shares locked */
    private Tables.Rows lockRows(Account a, boolean lockable) {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            if (p.ins.kind == Market.STOCK && !p.ins.options.isEmpty() && (lockable ? p.available() : p.locked) > 0) {
                rows.add().put(5, a.holder(tradeMarket(p.ins))).put(7, tradeMarket(p.ins)).put(20, p.ins.code)
                        .put(21, p.ins.name).put(22, String.valueOf(lockable ? p.available() : p.locked))
                        .put(24, String.valueOf(p.locked));
            }
        }
        return rows;
    }

    /** [146,215]: how many shares can be locked (order type 43) or unlocked (44), in field 22 */
    private void lockable(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = market.find(t.getString(20));
        if (ins == null) {
            throw new Refused("证券代码不存在");
        }
        Position p = a.position(ins, 0, 0);
        boolean lock = t.getInt(21) != 44;
        r.reply(Tables.row(22, String.valueOf(p == null ? 0 : lock ? p.available() : p.locked), 20, ins.code));
    }

    /** [146,216]: locks or unlocks shares: code 20, type 21 (43 lock, 44 unlock), count 23 */
    private void lock(Request r, Account a, RecordTable t) throws Refused {
        Instrument ins = market.find(t.getString(20));
        if (ins == null) {
            throw new Refused("证券代码不存在");
        }
        Order o = broker.lock(a, ins, t.getInt(21) == 44 ? 2 : 1, number(t.getString(23)));
        r.reply(Tables.row(24, o.no, 20, ins.code));
    }

    // ---------------------------------------------------------------- bank transfers

    /** [146,40]: the bank accounts, with which passwords each transfer needs */
    private void banks(Request r, Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Bank b : a.banks) {
            rows.add().put(20, b.code).put(21, b.name).put(22, b.account).put(6, 0).put(15, "人民币")
                    .put(23, 1).put(42, 0).put(24, 0).put(25, 0).put(26, 0).put(27, 1).put(29, 0);
        }
        r.reply(rows(rows));
    }

    /** [146,43] / [146,41]: a transfer: bank 20, amount 13, bank password 14, direction 6 (1 in, 0 out) */
    private void transfer(Request r, Account a, RecordTable t) throws Refused {
        Bank bank = null;
        for (Bank b : a.banks) {
            if (b.code.equals(t.getString(20).trim()) || t.getString(20).trim().isEmpty()) {
                bank = b;
                break;
            }
        }
        if (bank == null) {
            throw new Refused("银行信息错误");
        }
        int direction = t.getInt(6) == 1 ? 1 : 2;
        String password = t.getString(14);
        Transfer x = broker.transfer(a, bank, direction, price(t.getString(13)), password);
        r.reply(Tables.row(20, x.no, 21, x.message, 22, money(x.amount), 23, String.valueOf(x.date), 24, String.format("%06d", x.time),
                25, bank.name, 26, money(broker.available(a))));
    }

    private Tables.Rows transferRows(Account a) {
        Tables.Rows rows = new Tables.Rows();
        for (Transfer x : a.transfers) {
            rows.add().put(20, x.no).put(21, String.valueOf(x.date)).put(22, String.format("%06d", x.time))
                    .put(23, x.direction == 1 ? "银行转证券" : "证券转银行").put(24, money(x.amount))
                    .put(25, x.status).put(26, x.message);
        }
        return rows;
    }

    /** [146,254]: the money the transfer screen shows: label / value pairs */
    private RecordTable bankBalance(Account a) {
        return Tables.row(20, "可取资金", 21, money(Math.max(0, broker.available(a))), 22, "资金余额", 23, money(a.cash),
                24, "冻结资金", 25, money(a.frozen));
    }

    // ---------------------------------------------------------------- SMS codes ([150,121/122], [146,70..])

    private void sms(Request r) throws StandInError {
        RecordTable t = r.table();
        String phone = t.getString(20);
        String code = String.format("%06d", Math.abs((phone + market.seed).hashCode()) % 1000000);
        if (r.child() == 122 || r.child() == 71) {
            if (!code.equals(t.getString(21).trim())) {
                throw new StandInError("验证码错误");
            }
            r.reply(Tables.row(20, phone, 21, "验证成功"));
            return;
        }
        if (r.child() == 253) {
            // AuthCodeActivity takes the code to compare from field 21 of [146,253]
            r.reply(Tables.row(20, phone, 21, code));
            return;
        }
        r.reply(Tables.row(20, phone, 21, "验证码已发送", 22, code));
    }

    // ---------------------------------------------------------------- agreement, suitability, reserved text

    /** a request no role of the trade server answers */
    private static StandInError unknown(Request r) {
        return new StandInError("不支持的功能号[" + r.main() + "," + r.child() + "]");
    }

    private Map<Integer, String> login(Account a) {
        return loginFields.computeIfAbsent(a, k -> new LinkedHashMap<Integer, String>());
    }

    /** [146,248]: whether the account signed its agreement: 23 0 signed, 1 not yet; 29 the agreement's text */
    private void signingStatus(Request r, Account a) {
        boolean signed = signedAgreement.contains(a.id);
        r.reply(Tables.row(20, "1", 21, signed ? "已签约" : "未签约", 23, signed ? 0 : 1, 27, "0",
                29, login(a).getOrDefault(AGREEMENT_TEXT, "")));
    }

    /** [1,4]: a confirmation (1853): the account's agreement code signs its agreement, another code confirms a prompt's choice */
    private void confirm(Request r, Account a, RecordTable2 t) throws Refused {
        String code = Tables.string(t, 1853).trim();
        if (code.isEmpty()) {
            throw new Refused("确认内容为空");
        }
        boolean agreement = code.equals(login(a).get(AGREEMENT_CODE));
        if (agreement) {
            signedAgreement.add(a.id);
        }
        r.reply(Tables.row2(1853, code, 559, agreement ? "协议签署成功" : "确认成功"));
    }

    /** [1,60]: the new reserved text (1870), which later logins send */
    private void reservedInfo(Request r, Account a, RecordTable2 t) throws Refused {
        String text = Tables.string(t, 1870).trim();
        if (text.isEmpty()) {
            throw new Refused("新预留信息不能为空");
        }
        login(a).put(RESERVED_INFO, text);
        r.reply(Tables.row2(1870, text));
    }

    /**
     * [6,2]: a stock buy's suitability: the account's risk level (C1-C5) against the stock's (R1-R5);
     * below it the answer asks to confirm (1855 buttons) and sign the risk disclosure (1854 = 1).
     */
    private RecordTable2 suitability(Account a, RecordTable2 t) throws Refused {
        Instrument ins = instrument(Tables.string(t, 183));
        String level = productRisk.getOrDefault(ins.code, "R1");
        if (number(Tables.string(t, 219)) != 1 || number(a.risk.substring(1)) >= number(level.substring(1))) {
            return Tables.row2(433, "0", 1854, "0", 1855, "", 559, "", 1856, "0", 1857, "", 1862, level);
        }
        return Tables.row2(433, "2", 1854, "1", 1855, "0,取消|1,确认买入", 1856, "0", 1857, "", 1862, level,
                559, "您的风险承受能力等级为" + a.risk + "，低于" + ins.name + "的风险等级" + level + "，确认买入须签署风险揭示书。");
    }

    // ---------------------------------------------------------------- RecordTable2 requests

    /** the basic-information fields a client may change ([1,33]); education, occupation, honesty are codes */
    private static final int[] INFO_EDITABLE = {156, 154, 152, 153, 165, 164, 1985, 1987, 1988, 1991, 1986, 1992};

    /** [1,32]: the account's basic information; a choice field is its code, then "name,code" per option */
    private RecordTable2 accountInfo(Account a) {
        Map<Integer, String> v = new LinkedHashMap<Integer, String>();
        v.put(151, a.name);
        v.put(157, "身份证");
        v.put(158, "110101199001011234");
        v.put(159, "20351231");
        v.put(161, "20200102");
        v.put(162, "中国");
        v.put(163, "汉");
        v.put(1989, "男");
        v.put(1990, "10-50万");
        v.put(165, "2");
        v.put(164, "1");
        v.put(1991, "");
        v.putAll(a.info);
        v.put(165, v.get(165) + "|大专,1|本科,2|硕士,3");
        v.put(164, v.get(164) + "|职员,1|教师,2|自由职业,3");
        v.put(1991, v.get(1991) + "|良好,1|一般,2");
        Tables.Rows rows = new Tables.Rows().add();
        for (Map.Entry<Integer, String> e : v.entrySet()) {
            rows.put(e.getKey(), e.getValue());
        }
        return rows.table2();
    }

    private void table2(Request r) throws StandInError {
        Account a = auth(r);
        RecordTable2 t = r.table2();
        try {
            switch (r.main() * 1000 + r.child()) {
                case 16001:
                    r.reply(contract2(instrument(Tables.string(t, 736).isEmpty() ? Tables.string(t, 0x2e0) : Tables.string(t, 736))));
                    break;
                case 16002: {
                    Instrument ins = instrument(Tables.string(t, 736));
                    Position p = a.position(ins, 0, 0);
                    r.reply(Tables.row2(187, p == null ? 0 : (int) p.available()));
                    break;
                }
                case 16004: {
                    Order o = broker.cancelExercise(a, Tables.string(t, 193));
                    r.reply(Tables.row2(193, o.no));
                    break;
                }
                case 16003: {
                    // direction (219) 1 buy and 2 sell are the hedge screens' opens (组合对冲); 39 is an exercise (行权)
                    Instrument ins = instrument(Tables.string(t, 736));
                    int direction = number(Tables.string(t, 219));
                    Order o = direction == 1 || direction == 2
                            ? broker.place(a, ins, a.holder(tradeMarket(ins)), direction, 1, 0, 1, price(Tables.string(t, 185)),
                            number(Tables.string(t, 360)))
                            : broker.exercise(a, ins, number(Tables.string(t, 360)));
                    r.reply(Tables.row2(193, o.no));
                    break;
                }
                case 16008: r.reply(positionRows2(a)); break;
                case 17002: {
                    // 合并行权: the contracts 2092 and 2093 given up together, count 360
                    Order o = broker.combinedExercise(a, instrument(Tables.string(t, 2092)), instrument(Tables.string(t, 2093)),
                            number(Tables.string(t, 360)));
                    r.reply(Tables.row2(193, o.no));
                    break;
                }
                case 16011: r.reply(orderRows2(a, ALL)); break;
                case 16013: r.reply(orderRows2(a, CANCELLABLE)); break;
                case 16005: r.reply(orderRows2(a, EXERCISES)); break;
                case 16012: r.reply(tradeRows2(a, String.valueOf(market.today()), String.valueOf(market.today()))); break;
                case 16014: r.reply(tradeRows2(a, Tables.string(t, 229), Tables.string(t, 230))); break;
                case 16017: r.reply(lockRows2(a, false)); break;
                case 16057: r.reply(lockRows2(a, true)); break;
                case 16112: case 16113: combination(r, a, t); break;
                case 16114: case 16115: r.reply(comboRows(a, t)); break;
                case 3000: stockOrder2(r, a, t); break;
                case 5001: r.reply(hedgePositions(a)); break;
                case 5002: r.reply(hedgeFunds(a)); break;
                case 1036: case 1037: case 1039: case 1034: case 1006: questionnaire(r, a, t); break;
                case 1048: r.reply(contractAccounts(a)); break;
                case 1032: r.reply(accountInfo(a)); break;
                case 1033:
                    for (int id : INFO_EDITABLE) {
                        a.info.put(id, Tables.string(t, id));
                    }
                    r.reply(Tables.row2(148, a.id));
                    break;
                case 108152: r.reply(Tables.row2(1865, broker.token(a))); break;
                case 108153: r.reply(todoRows(a)); break;
                case 6002: r.reply(suitability(a, t)); break;
                case 1004: confirm(r, a, t); break;
                case 1060: reservedInfo(r, a, t); break;
                case 18000: case 18001: case 18002: r.reply(bankRows2(a)); break;
                // the transfer records ([146,44]) in the extended format, as the records screen asks them
                case 18044: {
                    Tables.Rows transfers = transferRows(a);
                    if (transfers.size() == 0) {
                        throw new Refused(NO_RECORDS);
                    }
                    r.reply(transfers.table2());
                    break;
                }
                default: throw unknown(r);
            }
        } catch (Refused e) {
            r.error(e.getMessage());
        }
    }

    /**
     * The risk questionnaire: questions (36, single choice), answers (37), paper (39), answers scored
     * (34), confirmed (6). The screens send 563 as "question:option;" with options numbered from 1 and
     * several options of one question joined by ',' (or ':'); a question scores its highest option.
     */
    private void questionnaire(Request r, Account a, RecordTable2 t) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        switch (r.child()) {
            case 36:
                for (String[] q : questions) {
                    rows.add().put(682, Integer.valueOf(q[0])).put(683, 0).put(685, q[1]);
                }
                break;
            case 37:
                for (String[] q : questions) {
                    for (int i = 0; i < 4; i++) {
                        rows.add().put(682, Integer.valueOf(q[0])).put(686, String.valueOf((char) ('A' + i)))
                                .put(687, (char) ('A' + i) + "." + q[2 + i]).put(688, i + 1);
                    }
                }
                break;
            case 39:
                rows.add().put(692, "1").put(693, "投资者风险承受能力评估问卷");
                break;
            default: {
                int[] best = new int[questions.size() + 1];
                for (String answer : Tables.string(t, 563).split(";")) {
                    String[] parts = answer.split("[:,]");
                    int q = number(parts[0]);
                    for (int i = 1; i < parts.length && q >= 1 && q < best.length; i++) {
                        int option = number(parts[i]);
                        best[q] = option >= 1 && option <= 4 ? Math.max(best[q], option) : best[q];
                    }
                }
                int score = 0, answered = 0;
                for (int i = 1; i < best.length; i++) {
                    score += best[i];
                    answered += best[i] > 0 ? 1 : 0;
                }
                if (answered < questions.size() && r.child() == 34) {
                    throw new Refused("请回答全部问题");
                }
                String level = score >= questions.size() * 3 ? "C5" : score >= questions.size() * 2 ? "C3" : "C1";
                if (r.child() == 34) {
                    a.risk = level;
                }
                rows.add().put(559, r.child() == 6 ? "" : "您的风险承受能力等级为" + level + "，得分" + score)
                        .put(1855, "确定").put(1862, level).put(2054, "").put(433, "1");
            }
        }
        r.reply(rows.table2());
    }

    /** [1,48]: the holders with their contract accounts (2072), which the order confirmation shows */
    private RecordTable2 contractAccounts(Account a) {
        Tables.Rows rows = new Tables.Rows();
        for (Broker.Holder h : a.holders) {
            rows.add().put(22, h.market).put(190, h.account).put(2072, h.contract);
        }
        return rows.table2();
    }

    /** [16,1]: a contract and its underlying, with prices */
    private RecordTable2 contract2(Instrument ins) {
        Quote q = market.quote(ins);
        return Tables.row2(736, ins.code, 737, ins.name, 22, tradeMarket(ins),
                183, ins.isOption() ? ins.underlying.code : ins.code, 184, ins.isOption() ? ins.underlying.name : ins.name,
                185, ins.format(q.last), 1714, ins.format(q.preClose));
    }

    static final int ALL = 0, CANCELLABLE = 1, EXERCISES = 2;

    /** orders of today as RecordTable2 rows: all trade orders, those that can be cancelled, or exercises */
    private RecordTable2 orderRows2(Account a, int filter) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Order o : a.orders) {
            boolean exercise = "行权".equals(o.kind);
            if ((filter == CANCELLABLE && !o.open()) || (filter == EXERCISES) != exercise
                    || (!exercise && !o.kind.isEmpty())) {
                continue;
            }
            Instrument ins = o.ins;
            rows.add().put(22, tradeMarket(ins)).put(183, ins.isOption() ? ins.underlying.code : ins.code)
                    .put(185, ins.format(o.price)).put(190, o.holder).put(193, o.no)
                    .put(219, String.format("%06d", o.time)).put(220, exercise ? "行权" : sideText(o)).put(237, ins.name)
                    .put(238, o.kind).put(242, o.status).put(296, ins.format(o.avgPrice())).put(360, String.valueOf(o.qty))
                    .put(736, ins.code).put(737, ins.name).put(757, o.kind).put(1336, o.status)
                    .put(1534, ins.format(o.avgPrice())).put(1694, String.valueOf(o.filled))
                    .put(1750, String.valueOf(o.offset)).put(1766, String.valueOf(o.filled)).put(1998, offsetText(o))
                    .put(1727, String.valueOf(o.filled)).put(1728, String.valueOf(o.cancelled));
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }

    /** [108,153]: the account's to-do items: title 1871, message id 1869, state 1870, page 1873, must-do 1875, text 1882 */
    private RecordTable2 todoRows(Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (String[] x : todos) {
            if (broker.account(x[0]) == a) {
                rows.add().put(1869, x[1]).put(1870, x[2]).put(1875, x[3]).put(1871, x[4])
                        .put(1873, x.length > 5 ? x[5] : "").put(1882, x.length > 6 ? x[6] : "");
            }
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }

    private RecordTable2 tradeRows2(Account a, String from, String to) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Trade x : a.trades) {
            String d = String.valueOf(x.date);
            if ((!from.isEmpty() && d.compareTo(from) < 0) || (!to.isEmpty() && d.compareTo(to) > 0)) {
                continue;
            }
            rows.add().put(22, tradeMarket(x.ins)).put(183, x.ins.isOption() ? x.ins.underlying.code : x.ins.code)
                    .put(185, x.ins.format(x.price)).put(190, x.holder).put(193, x.orderNo).put(219, String.format("%06d", x.time))
                    .put(220, x.side == 1 ? "买入" : "卖出").put(229, d).put(237, x.ins.name).put(360, String.valueOf(x.qty))
                    .put(736, x.ins.code).put(737, x.ins.name).put(1750, String.valueOf(x.offset))
                    .put(1998, x.offset == 1 ? "开仓" : x.offset == 2 ? "平仓" : "").put(1831, String.valueOf(a.trades.size()));
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }

    private RecordTable2 positionRows2(Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            if (!p.ins.isOption()) {
                continue;
            }
            rows.add().put(22, tradeMarket(p.ins)).put(183, p.ins.underlying.code).put(184, p.ins.underlying.name)
                    .put(190, a.holder(tradeMarket(p.ins))).put(736, p.ins.code).put(737, p.ins.name)
                    .put(219, String.valueOf(p.side)).put(360, String.valueOf(p.qty)).put(1714, p.ins.format(market.lastPrice(p.ins)))
                    .put(212, String.valueOf(p.available() - inCombos(a, p))).put(287, String.valueOf(p.qty))
                    .put(1704, String.valueOf(p.ins.callPut)).put(1751, p.covered).put(1032, p.side).put(1755, money(p.margin))
                    .put(285, p.ins.format(p.cost)).put(198, money(broker.profit(p)));
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }

    /**
     * [5,1]: the stock positions the hedge screen (组合对冲) lists: code 148, name 263, quantity 22, market 183
     * and the columns of trade_server.ini [组合对冲持仓列表]
     */
    private RecordTable2 hedgePositions(Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            if (p.ins.kind != Market.STOCK) {
                continue;
            }
            double last = market.lastPrice(p.ins);
            rows.add().put(148, p.ins.code).put(263, p.ins.name).put(22, (int) p.qty).put(183, String.valueOf(tradeMarket(p.ins)))
                    .put(27, p.ins.name).put(37, money(last * p.qty)).put(31, (int) p.qty).put(34, (int) p.available())
                    .put(48, p.ins.format(p.cost)).put(41, p.ins.format(last)).put(32, money(broker.profit(p)))
                    .put(39, p.cost > 0 ? String.format("%.2f%%", (last / p.cost - 1) * 100) : "0.00%");
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }

    /** [5,2]: the hedge screen's totals (trade_server.ini [opt_构建组合资金]): assets 46, profit 20, market value 24 */
    private RecordTable2 hedgeFunds(Account a) {
        double pl = 0;
        for (Position p : a.positions) {
            pl += broker.profit(p);
        }
        return Tables.row2(46, money(a.cash + broker.marketValue(a)), 20, money(pl), 24, money(broker.marketValue(a)));
    }

    private RecordTable2 lockRows2(Account a, boolean lockable) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            if (p.ins.kind == Market.STOCK && !p.ins.options.isEmpty() && (lockable ? p.available() : p.locked) > 0) {
                rows.add().put(22, tradeMarket(p.ins)).put(183, p.ins.code).put(184, p.ins.name)
                        .put(190, a.holder(tradeMarket(p.ins))).put(360, String.valueOf(lockable ? p.available() : p.locked));
            }
        }
        return rows.table2();
    }

    /** a combination of option positions declared for combination margin (组合保证金) */
    private static final class Combo {
        String no, strategy;
        Instrument leg1, leg2;
        int side1, side2;
        long qty;
    }

    /** the accounts' combinations, by account */
    private final Map<String, List<Combo>> combos = new LinkedHashMap<String, List<Combo>>();

    private List<Combo> combos(Account a) {
        return combos.computeIfAbsent(a.id, k -> new ArrayList<Combo>());
    }

    /** contracts of a (not covered) position that its combinations hold */
    private long inCombos(Account a, Position p) {
        long n = 0;
        for (Combo c : combos(a)) {
            n += p.covered == 0 && ((c.leg1 == p.ins && c.side1 == p.side) || (c.leg2 == p.ins && c.side2 == p.side)) ? c.qty : 0;
        }
        return n;
    }

    private long free(Account a, Instrument ins, int side) {
        Position p = a.position(ins, side, 0);
        return p == null ? 0 : p.available() - inCombos(a, p);
    }

    /**
     * [16,112]: how many of strategy 1767 can be declared (825) on the legs 1769 / 1770 and 1771 / 1700
     * (code / side: 0 long, 1 short); [16,113]: declares (219 = 45) or splits (46) 360 of them.
     */
    private void combination(Request r, Account a, RecordTable2 t) throws Refused {
        String strategy = Tables.string(t, 1767).trim(), code2 = Tables.string(t, 1771).trim();
        Instrument leg1 = instrument(Tables.string(t, 1769)), leg2 = code2.isEmpty() ? null : instrument(code2);
        int side1 = number(Tables.string(t, 1770)), side2 = leg2 == null ? 0 : number(Tables.string(t, 1700));
        long most = Math.max(0, Math.min(free(a, leg1, side1), leg2 == null ? Long.MAX_VALUE : free(a, leg2, side2)));
        if (r.child() == 112) {
            r.reply(Tables.row2(825, String.valueOf(most)));
            return;
        }
        Combo held = null;
        for (Combo c : combos(a)) {
            held = c.strategy.equals(strategy) && c.leg1 == leg1 && c.side1 == side1 && c.leg2 == leg2 && c.side2 == side2 ? c : held;
        }
        boolean split = number(Tables.string(t, 219)) == 46;
        long n = number(Tables.string(t, 360));
        if (n <= 0 || n > (split ? (held == null ? 0 : held.qty) : most)) {
            throw new Refused(split ? "可拆分数量不足" : "可申报数量不足");
        }
        if (held == null) {
            held = new Combo();
            held.no = "ZH" + broker.nextNo();
            held.strategy = strategy;
            held.leg1 = leg1;
            held.side1 = side1;
            held.leg2 = leg2;
            held.side2 = side2;
            combos(a).add(held);
        }
        held.qty += split ? -n : n;
        if (held.qty == 0) {
            combos(a).remove(held);
        }
        r.reply(Tables.row2(193, broker.nextNo()));
    }

    /**
     * [16,114]: the combinations held, of market 22 and strategy 1767 where the request names them; 1772 the
     * strategy's name, 1773 / 1774 the legs' names
     */
    private RecordTable2 comboRows(Account a, RecordTable2 t) throws Refused {
        String m = Tables.string(t, 22).trim(), strategy = Tables.string(t, 1767).trim();
        Tables.Rows rows = new Tables.Rows();
        for (Combo c : combos(a)) {
            int market = tradeMarket(c.leg1);
            if ((m.isEmpty() || number(m) == market) && (strategy.isEmpty() || strategy.equals(c.strategy))) {
                rows.add().put(22, market).put(190, a.holder(market)).put(397, c.no).put(1767, c.strategy)
                        .put(1769, c.leg1.code).put(1770, c.side1).put(1727, "").put(1771, c.leg2 == null ? "" : c.leg2.code)
                        .put(1700, c.side2).put(1732, "").put(212, String.valueOf(c.qty)).put(1768, String.valueOf(c.qty))
                        .put(1772, strategyNames.get(c.strategy)).put(1773, c.leg1.name).put(1774, c.leg2 == null ? "" : c.leg2.name);
            }
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }

    /** [3,0]: a stock order through the extended fields: 183 code, 185 price, 360 count, 219 side, 358 price type ("0" limit, "01".."06" market) */
    private void stockOrder2(Request r, Account a, RecordTable2 t) throws Refused {
        Instrument ins = instrument(Tables.string(t, 183));
        int side = number(Tables.string(t, 219)) == 2 ? 2 : 1;
        Order o = broker.place(a, ins, a.holder(tradeMarket(ins)), side, 0, 0, number(Tables.string(t, 358)) == 0 ? 1 : 6,
                price(Tables.string(t, 185)), number(Tables.string(t, 360)));
        r.reply(Tables.row2(193, o.no));
    }

    private RecordTable2 bankRows2(Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Bank b : a.banks) {
            rows.add().put(148, a.id).put(20, b.code).put(21, b.name).put(22, b.account).put(23, money(broker.available(a)));
        }
        if (rows.size() == 0) {
            throw new Refused(NO_RECORDS);
        }
        return rows.table2();
    }
}
