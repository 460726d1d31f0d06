// Stand-in for the brokers' books behind the trade servers: accounts, holders, funds, positions,
// orders, trades, bank transfers, exercises and locks, seeded from the data file and kept in memory.
// Orders fill against the Market's bid/ask: at once when marketable, else when the walk reaches them.
package com.lz.zs.stub;

import com.lz.zs.stub.Market.Instrument;
import com.lz.zs.stub.Market.Quote;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Broker {
    static final String OPTIONS = "options", STOCK = "stock", FUTURES = "futures";
    /** the broker whose books these are, as the generic build's broker list (brokers.cfg) names it */
    static final String NAME = "民生证券";
    /** commission per option contract, and the stock rate with its minimum */
    static final double OPTION_FEE = 5, STOCK_RATE = 0.0003, STOCK_FEE_MIN = 5;
    /** the kinds of password a change names (field 22 of [146,25]): trade, funds (资金), login (口令) */
    static final int TRADE_PASSWORD = 1, FUNDS_PASSWORD = 2, LOGIN_PASSWORD = 4;

    static final class Holder {
        int market;
        String account;
        /** the derivatives contract account (合约账户) of an options holder */
        String contract = "";
    }

    static final class Position {
        Instrument ins;
        /** options: 0 long (权利), 1 short (义务); others 0 */
        int side;
        /** options sold against locked shares (备兑) */
        int covered;
        long qty;
        /** held by close orders not filled yet */
        long frozen;
        /** shares locked for covered calls (备兑锁定) */
        long locked;
        double cost;
        long todayOpen;
        /** margin held for a short option position */
        double margin;

        long available() {
            return qty - frozen - locked;
        }
    }

    static final class Order {
        String no;
        int date, time;
        Instrument ins;
        String holder;
        /** 1 buy, 2 sell */
        int side;
        /** 1 open, 2 close (options, futures); 0 stocks */
        int offset;
        int covered;
        int priceType;
        double price;
        long qty, filled, cancelled;
        double filledAmount;
        double frozenCash;
        String status = "已报";
        String kind = "";
        /** the second contract given up with ins by a combined exercise (合并行权) */
        Instrument pair;

        boolean open() {
            return filled + cancelled < qty;
        }

        double avgPrice() {
            return filled > 0 ? filledAmount / filled : 0;
        }
    }

    static final class Trade {
        String no, orderNo, holder;
        int date, time;
        Instrument ins;
        int side, offset, covered;
        double price;
        long qty;
        String kind = "";
    }

    static final class Transfer {
        String no;
        int date, time;
        /** 1 bank → account, 2 account → bank */
        int direction;
        double amount;
        String status, message;
    }

    static final class Bank {
        String code, name, account, password;
        double balance;
    }

    static final class Account {
        String kind, id, name, branch;
        /** by kind (TRADE_PASSWORD, ...) */
        final Map<Integer, String> passwords = new LinkedHashMap<Integer, String>();
        double cash, frozen;
        final List<Holder> holders = new ArrayList<Holder>();
        final List<Position> positions = new ArrayList<Position>();
        final List<Order> orders = new ArrayList<Order>();
        final List<Trade> trades = new ArrayList<Trade>();
        /** short option positions assigned at expiry (被指派) */
        final List<Trade> assigned = new ArrayList<Trade>();
        final List<Transfer> transfers = new ArrayList<Transfer>();
        final List<Bank> banks = new ArrayList<Bank>();
        /** automatic exercise settings: contract code → {setting type, strategy value, contract type, way, number} */
        final Map<String, String[]> autoExercise = new LinkedHashMap<String, String[]>();
        /** markets whose automatic-exercise agreement is signed */
        final java.util.Set<Integer> signed = new java.util.TreeSet<Integer>();
        String phone = "13800000000";
        /** the basic information ([1,32]/[1,33]) the client last stored, by field id */
        final Map<Integer, String> info = new LinkedHashMap<Integer, String>();
        /** the risk level, which the questionnaire sets */
        String risk = "C4";
        int lastLoginDate, lastLoginTime;

        String holder(int market) {
            for (Holder h : holders) {
                if (h.market == market) {
                    return h.account;
                }
            }
            return holders.isEmpty() ? "" : holders.get(0).account;
        }

        Position position(Instrument ins, int side, int covered) {
            for (Position p : positions) {
                if (p.ins == ins && p.side == side && p.covered == covered) {
                    return p;
                }
            }
            return null;
        }
    }

    private final Market market;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int sequence = 1000;

    Broker(Market market, StandInData data) {
        this.market = market;
        for (String[] r : data.section("account")) {
            Account a = new Account();
            a.kind = r[0];
            a.id = r[1];
            for (int k : new int[] {TRADE_PASSWORD, FUNDS_PASSWORD, LOGIN_PASSWORD}) {
                a.passwords.put(k, r[2]);
            }
            a.name = r[3];
            a.branch = r[4];
            a.cash = Double.parseDouble(r[5]);
            // one customer may have the same number on two kinds (options and stock): "kind:id" names
            // each, the plain id the first one listed
            accounts.putIfAbsent(a.id, a);
            accounts.put(a.kind + ":" + a.id, a);
        }
        for (String[] r : data.section("holder")) {
            Holder h = new Holder();
            h.market = Integer.parseInt(r[1]);
            h.account = r[2];
            h.contract = r.length > 3 ? r[3] : "";
            accounts.get(r[0]).holders.add(h);
        }
        for (String[] r : data.section("position")) {
            Account a = accounts.get(r[0]);
            Position p = new Position();
            p.ins = market.find(r[1]);
            p.qty = Long.parseLong(r[2]);
            p.cost = Double.parseDouble(r[3]);
            p.side = "short".equals(r[4]) ? 1 : 0;
            p.covered = Integer.parseInt(r[5]);
            if ((p.side == 1 && p.covered == 0) || p.ins.kind == Market.FUTURE) {
                p.margin = margin(p.ins, p.qty);
                a.frozen += p.margin;
            }
            a.positions.add(p);
        }
        for (String[] r : data.section("trade")) {
            Account a = accounts.get(r[0]);
            Trade t = new Trade();
            t.no = nextNo();
            t.orderNo = nextNo();
            t.date = Integer.parseInt(r[1]);
            t.time = Integer.parseInt(r[2]);
            t.ins = market.find(r[3]);
            t.holder = a.holder(t.ins.market == 2 || t.ins.market == 19 ? 2 : 1);
            t.side = Integer.parseInt(r[4]);
            t.offset = Integer.parseInt(r[5]);
            t.price = Double.parseDouble(r[6]);
            t.qty = Long.parseLong(r[7]);
            a.trades.add(t);
        }
        // past assignments, as expire() records them
        for (String[] r : data.section("assigned")) {
            assign(accounts.get(r[0]), market.find(r[2]), Integer.parseInt(r[1]), Long.parseLong(r[3]), Integer.parseInt(r[4]));
        }
        for (String[] r : data.section("bank")) {
            Bank b = new Bank();
            b.code = r[1];
            b.name = r[2];
            b.account = r[3];
            b.password = r[4];
            b.balance = Double.parseDouble(r[5]);
            accounts.get(r[0]).banks.add(b);
        }
    }

    Market market() {
        return market;
    }

    synchronized Account account(String id) {
        return id == null ? null : accounts.get(id.trim());
    }

    /** the session token given at login: stands for the password in later requests */
    String token(Account a) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest((market.seed + ":" + a.id + ":" + a.passwords.get(TRADE_PASSWORD)).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                s.append(String.format("%02x", h[i]));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    boolean accepts(Account a, String passwordOrToken) {
        return a.passwords.get(TRADE_PASSWORD).equals(passwordOrToken) || token(a).equals(passwordOrToken);
    }

    String nextNo() {
        synchronized (this) {
            return String.valueOf(++sequence);
        }
    }

    int time() {
        return Integer.parseInt(new SimpleDateFormat("HHmmss").format(new Date(market.now())));
    }

    // ---------------------------------------------------------------- money

    static double fee(Instrument ins, long qty, double price) {
        if (ins.kind == Market.OPTION) {
            return OPTION_FEE * qty;
        }
        return Math.max(STOCK_FEE_MIN, price * qty * STOCK_RATE);
    }

    /** margin of qty short option contracts (exchange formula), or of qty futures contracts */
    double margin(Instrument ins, long qty) {
        if (ins.kind == Market.FUTURE) {
            return market.lastPrice(ins) * ins.multiplier * ins.marginRate * qty;
        }
        Quote q = market.quote(ins);
        double s = q.underlyingPreClose > 0 ? q.underlyingPreClose : q.underlyingPrice, k = ins.strike, settle = q.preClose;
        double per = ins.callPut == 'C'
                ? settle + Math.max(0.12 * s - Math.max(k - s, 0), 0.07 * s)
                : Math.min(settle + Math.max(0.12 * s - Math.max(s - k, 0), 0.07 * k), k);
        return per * ins.multiplier * qty;
    }

    double available(Account a) {
        return a.cash - a.frozen;
    }

    /** market value of the long positions, less that of short option positions */
    double marketValue(Account a) {
        double v = 0;
        for (Position p : a.positions) {
            double price = market.lastPrice(p.ins);
            int mult = p.ins.kind == Market.STOCK ? 1 : p.ins.multiplier;
            if (p.ins.kind == Market.FUTURE) {
                continue;
            }
            v += (p.side == 0 ? 1 : -1) * price * mult * p.qty;
        }
        return v;
    }

    double profit(Position p) {
        double price = market.lastPrice(p.ins);
        int mult = p.ins.kind == Market.STOCK ? 1 : p.ins.multiplier;
        return (p.side == 0 ? 1 : -1) * (price - p.cost) * mult * p.qty;
    }

    double usedMargin(Account a) {
        double m = 0;
        for (Position p : a.positions) {
            m += p.margin;
        }
        return m;
    }

    // ---------------------------------------------------------------- orders

    /** a refusal of the request, shown to the user as its text */
    static final class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    /** priceType codes that do not name a price (market orders) */
    static boolean isMarketType(int priceType) {
        return priceType == 6 || priceType == 7 || priceType == 8 || (priceType >= 20 && priceType <= 24 && priceType != 21);
    }

    /**
     * Most that can be bought or sold: cash over price and fee (buy open), margin (sell open),
     * locked shares (covered), or the position (close).
     */
    synchronized long maxQuantity(Account a, Instrument ins, int side, int offset, int covered, double price) {
        Quote q = market.quote(ins);
        if (price <= 0) {
            price = side == 1 ? q.asks[0] : q.bids[0];
        }
        if (ins.kind == Market.STOCK) {
            if (side == 1) {
                long lots = (long) (available(a) / (price * ins.lot * (1 + STOCK_RATE)));
                return Math.max(0, lots * ins.lot);
            }
            Position p = a.position(ins, 0, 0);
            return p == null ? 0 : p.available();
        }
        boolean close = offset == 2;
        if (close) {
            Position p = a.position(ins, side == 1 ? 1 : 0, covered);
            return p == null ? 0 : p.available();
        }
        if (side == 1) {
            double each = price * ins.multiplier + fee(ins, 1, price);
            return each > 0 ? Math.max(0, (long) (available(a) / each)) : 0;
        }
        if (covered == 1) {
            Position shares = a.position(ins.underlying, 0, 0);
            return shares == null ? 0 : Math.max(0, (shares.locked - coveredShares(a, ins.underlying)) / ins.multiplier);
        }
        double each = margin(ins, 1);
        return each > 0 ? Math.max(0, (long) ((available(a) + price * ins.multiplier) / (each + fee(ins, 1, price)))) : 0;
    }

    /** locked shares that covered calls (held or ordered) use */
    private long coveredShares(Account a, Instrument underlying) {
        long n = 0;
        for (Position p : a.positions) {
            if (p.covered == 1 && p.ins.underlying == underlying) {
                n += p.qty * p.ins.multiplier;
            }
        }
        for (Order o : a.orders) {
            if (o.open() && o.covered == 1 && o.offset == 1 && o.ins.underlying == underlying) {
                n += (o.qty - o.filled - o.cancelled) * o.ins.multiplier;
            }
        }
        return n;
    }

    /** places an order: checks money, position and price, freezes, and fills what it can now */
    synchronized Order place(Account a, Instrument ins, String holder, int side, int offset, int covered, int priceType,
                             double price, long qty) throws Refused {
        if (qty <= 0) {
            throw new Refused("委托数量错误");
        }
        if (ins.kind == Market.STOCK && side == 1 && qty % ins.lot != 0) {
            throw new Refused("买入数量必须为" + ins.lot + "的整数倍");
        }
        if (market.minutesGone() >= Market.SESSION_MINUTES) {
            throw new Refused("非交易时间");
        }
        if (expired(ins)) {
            throw new Refused("合约已到期");
        }
        Quote q = market.quote(ins);
        boolean marketOrder = isMarketType(priceType);
        if (priceType == 21) {
            price = side == 1 ? q.bids[0] : q.asks[0];
            marketOrder = false;
        }
        if (marketOrder) {
            price = side == 1 ? q.asks[0] : q.bids[0];
        } else if (price <= 0) {
            throw new Refused("委托价格错误");
        } else if (price > q.limitUp + 1e-9 || price < q.limitDown - 1e-9) {
            throw new Refused("委托价格超出涨跌停范围");
        }
        Order o = new Order();
        o.no = nextNo();
        o.date = market.today();
        o.time = time();
        o.ins = ins;
        o.holder = holder;
        o.side = side;
        o.offset = offset;
        o.covered = covered;
        o.priceType = priceType;
        o.price = price;
        o.qty = qty;
        int mult = ins.kind == Market.STOCK ? 1 : ins.multiplier;
        boolean closes = ins.kind == Market.STOCK ? side == 2 : offset == 2;
        if (closes) {
            Position p = a.position(ins, ins.kind == Market.STOCK ? 0 : side == 1 ? 1 : 0, covered);
            if (p == null || p.available() < qty) {
                throw new Refused(ins.kind == Market.STOCK ? "可卖数量不足" : "可平仓数量不足");
            }
            p.frozen += qty;
        } else if (ins.kind == Market.FUTURE) {
            // a futures open, long or short, holds the margin of the lots, not their value
            double need = margin(ins, qty) + fee(ins, qty, price);
            if (need > available(a) + 1e-6) {
                throw new Refused("可用资金不足");
            }
            o.frozenCash = need;
            a.frozen += need;
        } else if (side == 1) {
            double need = price * mult * qty + fee(ins, qty, price);
            if (need > available(a) + 1e-6) {
                throw new Refused("可用资金不足");
            }
            o.frozenCash = need;
            a.frozen += need;
        } else if (covered == 1) {
            if (maxQuantity(a, ins, 2, 1, 1, price) < qty) {
                throw new Refused("备兑锁定数量不足");
            }
        } else {
            double need = margin(ins, qty) + fee(ins, qty, price) - price * mult * qty;
            if (need > available(a) + 1e-6) {
                throw new Refused("可用保证金不足");
            }
            o.frozenCash = Math.max(0, need);
            a.frozen += o.frozenCash;
        }
        a.orders.add(o);
        match(a, o, q);
        if (o.open() && (marketOrder || priceType == 5)) {
            cancelRest(a, o, "已撤");
        }
        return o;
    }

    /** fills the order at the opposite best price when its limit reaches it */
    private void match(Account a, Order o, Quote q) {
        if (!o.open()) {
            return;
        }
        double best = o.side == 1 ? q.asks[0] : q.bids[0];
        if (best <= 0 || (o.side == 1 ? o.price + 1e-9 < best : o.price - 1e-9 > best)) {
            return;
        }
        fill(a, o, best, o.qty - o.filled - o.cancelled);
    }

    private void fill(Account a, Order o, double price, long qty) {
        Instrument ins = o.ins;
        int mult = ins.kind == Market.STOCK ? 1 : ins.multiplier;
        double fee = fee(ins, qty, price);
        a.frozen -= o.frozenCash;
        o.frozenCash = 0;
        boolean isStock = ins.kind == Market.STOCK;
        boolean closes = isStock ? o.side == 2 : o.offset == 2;
        if (closes) {
            int side = isStock ? 0 : o.side == 1 ? 1 : 0;
            Position p = a.position(ins, side, o.covered);
            p.frozen -= qty;
            p.qty -= qty;
            if (ins.kind == Market.FUTURE) {
                // a futures close settles the difference to the open price
                a.cash += (side == 0 ? price - p.cost : p.cost - price) * mult * qty - fee;
            } else if (side == 0) {
                a.cash += price * mult * qty - fee;
            } else {
                a.cash -= price * mult * qty + fee;
            }
            // the closed part's margin is freed (none on stocks and bought options)
            double release = p.margin * qty / (p.qty + qty);
            p.margin -= release;
            a.frozen -= release;
            if (p.qty == 0) {
                a.positions.remove(p);
            }
        } else {
            int side = isStock || o.side == 1 ? 0 : 1;
            Position p = a.position(ins, side, o.covered);
            if (p == null) {
                p = new Position();
                p.ins = ins;
                p.side = side;
                p.covered = o.covered;
                a.positions.add(p);
            }
            p.cost = (p.cost * p.qty + price * qty) / (p.qty + qty);
            p.qty += qty;
            p.todayOpen += qty;
            if (ins.kind == Market.FUTURE) {
                double m = margin(ins, qty);
                a.cash -= fee;
                p.margin += m;
                a.frozen += m;
            } else if (side == 0) {
                a.cash -= price * mult * qty + fee;
            } else {
                a.cash += price * mult * qty - fee;
                if (o.covered == 0) {
                    double m = margin(ins, qty);
                    p.margin += m;
                    a.frozen += m;
                }
            }
        }
        o.filled += qty;
        o.filledAmount += price * qty;
        o.status = o.filled + o.cancelled >= o.qty ? "已成" : "部成";
        Trade t = new Trade();
        t.no = nextNo();
        t.orderNo = o.no;
        t.holder = o.holder;
        t.date = market.today();
        t.time = time();
        t.ins = ins;
        t.side = o.side;
        t.offset = o.offset;
        t.covered = o.covered;
        t.price = price;
        t.qty = qty;
        t.kind = o.kind;
        a.trades.add(t);
    }

    /** re-matches the account's resting orders against the quotes now */
    synchronized void matchAll(Account a) {
        for (Order o : new ArrayList<Order>(a.orders)) {
            if (o.open() && o.priceType != 0) {
                match(a, o, market.quote(o.ins));
            }
        }
        expire(a);
    }

    private boolean expired(Instrument ins) {
        return ins.isOption() && (ins.expiry < market.today()
                || (ins.expiry == market.today() && market.minutesGone() >= Market.SESSION_MINUTES));
    }

    /**
     * After the close of an option's exercise date its orders left open are cancelled, its exercise
     * orders settled at the strike and its short positions in the money at the underlying's last price
     * assigned (all of them: the stand-in has no other writers); the rest expires, its margin freed.
     */
    private void expire(Account a) {
        for (Order o : a.orders) {
            if (o.open() && expired(o.ins) && !"行权".equals(o.kind)) {
                cancelRest(a, o, "已撤");
            } else if (o.open() && expired(o.ins)) {
                o.filled = o.qty - o.cancelled;
                o.status = "已成";
                deliver(a, o.ins, o.side == 1 ? o.filled : -o.filled, 0);
                if (o.pair != null) {
                    deliver(a, o.pair, o.pair.callPut == 'C' ? o.filled : -o.filled, 0);
                }
            }
        }
        for (Position p : new ArrayList<Position>(a.positions)) {
            Instrument ins = p.ins;
            if (!expired(ins)) {
                continue;
            }
            double s = market.lastPrice(ins.underlying);
            if (p.side == 1 && (ins.callPut == 'C' ? s > ins.strike : s < ins.strike)) {
                Trade t = assign(a, ins, ins.expiry, p.qty, p.covered);
                deliver(a, ins, t.side == 1 ? p.qty : -p.qty, p.covered);
            }
            a.frozen -= p.margin;
            a.positions.remove(p);
        }
    }

    /** records an assignment at the close of the day: the writer of a call sells, of a put buys, at the strike */
    private Trade assign(Account a, Instrument ins, int date, long qty, int covered) {
        Trade t = new Trade();
        t.no = nextNo();
        t.orderNo = t.no;
        t.holder = a.holder(ins.market == 19 ? 2 : 1);
        t.date = date;
        t.time = 150000;
        t.ins = ins;
        t.side = ins.callPut == 'C' ? 2 : 1;
        t.covered = covered;
        t.price = ins.strike;
        t.qty = qty;
        t.kind = "被指派";
        a.assigned.add(t);
        return t;
    }

    /**
     * Delivers the underlying of n contracts at the strike: n > 0 buys it, n < 0 sells it (covered:
     * from the locked shares); shares the account lacks for a sale are bought at the last price.
     */
    private void deliver(Account a, Instrument opt, long n, int covered) {
        long shares = n * opt.multiplier;
        a.cash -= shares * opt.strike;
        Position u = a.position(opt.underlying, 0, 0);
        if (u == null) {
            u = new Position();
            u.ins = opt.underlying;
            a.positions.add(u);
        }
        if (shares > 0) {
            u.cost = (u.cost * u.qty + opt.strike * shares) / (u.qty + shares);
        }
        a.cash -= Math.max(0, -(u.qty + shares)) * market.lastPrice(opt.underlying);
        u.locked = Math.max(0, u.locked + (covered == 1 ? shares : 0));
        u.qty = Math.max(0, u.qty + shares);
        u.locked = Math.min(u.locked, u.qty);
        if (u.qty == 0) {
            a.positions.remove(u);
        }
    }

    synchronized void matchAll() {
        // an account stands under two keys ("kind:id" and its plain id): each is matched once
        for (Account a : new java.util.LinkedHashSet<Account>(accounts.values())) {
            matchAll(a);
        }
    }

    private void cancelRest(Account a, Order o, String status) {
        long rest = o.qty - o.filled - o.cancelled;
        if (rest <= 0) {
            return;
        }
        o.cancelled += rest;
        a.frozen -= o.frozenCash;
        o.frozenCash = 0;
        boolean isStock = o.ins.kind == Market.STOCK;
        boolean closes = isStock ? o.side == 2 : o.offset == 2;
        if (closes) {
            Position p = a.position(o.ins, isStock ? 0 : o.side == 1 ? 1 : 0, o.covered);
            if (p != null) {
                p.frozen -= rest;
            }
        }
        o.status = o.filled > 0 ? "部撤" : status;
    }

    /** cancels what is left of an order */
    synchronized Order cancel(Account a, String orderNo) throws Refused {
        for (Order o : a.orders) {
            if (o.no.equals(orderNo.trim())) {
                if (!o.open()) {
                    throw new Refused("该委托已成交或已撤销，不能撤单");
                }
                cancelRest(a, o, "已撤");
                return o;
            }
        }
        throw new Refused("委托不存在");
    }

    // ---------------------------------------------------------------- exercise, locks, transfers

    /** an exercise order: long options are given up for their intrinsic value at settlement */
    synchronized Order exercise(Account a, Instrument ins, long qty) throws Refused {
        Position p = a.position(ins, 0, 0);
        if (p == null || p.available() < qty || qty <= 0) {
            throw new Refused("可行权数量不足");
        }
        Order o = new Order();
        o.no = nextNo();
        o.date = market.today();
        o.time = time();
        o.ins = ins;
        o.holder = a.holder(ins.market == 19 ? 2 : 1);
        o.side = ins.callPut == 'C' ? 1 : 2;
        o.price = ins.strike;
        o.qty = qty;
        o.kind = "行权";
        o.status = "已报";
        p.frozen += qty;
        a.orders.add(o);
        return o;
    }

    /** a combined exercise (合并行权): a long call and a long put given up together in one order */
    synchronized Order combinedExercise(Account a, Instrument first, Instrument second, long qty) throws Refused {
        Position q = a.position(second, 0, 0);
        if (first == second || q == null || q.available() < qty) {
            throw new Refused("可行权数量不足");
        }
        Order o = exercise(a, first, qty);
        o.pair = second;
        q.frozen += qty;
        return o;
    }

    synchronized Order cancelExercise(Account a, String orderNo) throws Refused {
        for (Order o : a.orders) {
            if (o.no.equals(orderNo.trim()) && "行权".equals(o.kind)) {
                if (!o.open()) {
                    throw new Refused("该行权委托不能撤销");
                }
                o.cancelled = o.qty - o.filled;
                o.status = "已撤";
                Position p = a.position(o.ins, 0, 0);
                if (p != null) {
                    p.frozen -= o.cancelled;
                }
                Position q = o.pair == null ? null : a.position(o.pair, 0, 0);
                if (q != null) {
                    q.frozen -= o.cancelled;
                }
                return o;
            }
        }
        throw new Refused("委托不存在");
    }

    /** locks (1) or unlocks (2) shares of the underlying for covered calls */
    synchronized Order lock(Account a, Instrument underlying, int direction, long qty) throws Refused {
        Position p = a.position(underlying, 0, 0);
        if (qty <= 0) {
            throw new Refused("数量错误");
        }
        if (direction == 1) {
            if (p == null || p.available() < qty) {
                throw new Refused("可锁定数量不足");
            }
            p.locked += qty;
        } else {
            long free = p == null ? 0 : p.locked - coveredShares(a, underlying);
            if (p == null || Math.min(p.locked, free) < qty) {
                throw new Refused("可解锁数量不足");
            }
            p.locked -= qty;
        }
        Order o = new Order();
        o.no = nextNo();
        o.date = market.today();
        o.time = time();
        o.ins = underlying;
        o.holder = a.holder(underlying.market);
        o.side = direction;
        o.qty = qty;
        o.filled = qty;
        o.kind = direction == 1 ? "锁定" : "解锁";
        o.status = "已成";
        a.orders.add(o);
        return o;
    }

    /** moves money between the bank account and the trade account */
    synchronized Transfer transfer(Account a, Bank bank, int direction, double amount, String password) throws Refused {
        Transfer t = new Transfer();
        t.no = nextNo();
        t.date = market.today();
        t.time = time();
        t.direction = direction;
        t.amount = amount;
        if (amount <= 0) {
            throw new Refused("转账金额错误");
        }
        if (direction == 1 && !bank.password.equals(password)) {
            throw new Refused("银行密码错误");
        }
        // an out transfer needs no password by the bank accounts' flags ([146,40]); one that is given must be the
        // funds password
        if (direction == 2 && !password.isEmpty() && !password.equals(a.passwords.get(FUNDS_PASSWORD))) {
            throw new Refused("资金密码错误");
        }
        if (direction == 1 && bank.balance < amount) {
            throw new Refused("银行余额不足");
        }
        if (direction == 2 && available(a) < amount) {
            throw new Refused("可取资金不足");
        }
        bank.balance += direction == 1 ? -amount : amount;
        a.cash += direction == 1 ? amount : -amount;
        t.status = "成功";
        t.message = "转账成功";
        a.transfers.add(t);
        return t;
    }

    synchronized void changePassword(Account a, int kind, String old, String now) throws Refused {
        if (!old.equals(a.passwords.get(kind))) {
            throw new Refused("原密码错误");
        }
        if (now == null || now.length() < 6) {
            throw new Refused("新密码至少6位");
        }
        a.passwords.put(kind, now);
    }
}
