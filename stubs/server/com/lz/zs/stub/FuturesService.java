// Stand-in for the futures trade server, on the protocol the client's SocketConnection speaks:
// [180,0] connect (the client's key and the answer's random string key the link), [180,2] login,
// [180,3] password, [180,30] order, [180,31] after the login, [180,51] funds, [180,52] orders, [180,53] trades,
// [180,54] positions, [180,56] orders that can be cancelled.
package com.lz.zs.stub;

import com.lz.zs.stub.Broker.Account;
import com.lz.zs.stub.Broker.Order;
import com.lz.zs.stub.Broker.Position;
import com.lz.zs.stub.Broker.Refused;
import com.lz.zs.stub.Broker.Trade;
import com.lz.zs.stub.FrameServer.Request;
import com.lz.zs.stub.FrameServer.StandInError;
import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.PasswordEncryptor;

final class FuturesService implements FrameServer.Handler {
    private static final String ACCOUNT = "futures.account";
    private final Broker broker;
    private final Market market;

    FuturesService(Broker broker) {
        this.broker = broker;
        this.market = broker.market();
    }

    /** one request at a time against the books, which the ticker also fills */
    @Override
    public void handle(Request r) throws Exception {
        synchronized (broker) {
            answer(r);
        }
    }

    private void answer(Request r) throws Exception {
        if (r.main() != 180) {
            r.reply(new RecordTable());
            return;
        }
        RecordTable t = r.table();
        if (r.child() == 0) {
            connect(r, t);
            return;
        }
        if (r.child() == 2) {
            login(r, t);
            return;
        }
        Account a = account(r, t);
        try {
            switch (r.child()) {
                case 3:
                    broker.changePassword(a, Broker.TRADE_PASSWORD, t.getString(96), t.getString(97));
                    r.reply(Tables.row(19, "密码修改成功"));
                    break;
                case 30: order(r, a, t); break;
                case 31: r.reply(contracts()); break;
                case 51: r.reply(funds(a)); break;
                case 52: r.reply(orders(a, false)); break;
                case 56: r.reply(orders(a, true)); break;
                case 53: r.reply(trades(a)); break;
                case 54: r.reply(positions(a)); break;
                default: r.reply(new RecordTable());
            }
        } catch (Refused e) {
            r.error(e.getMessage());
        }
    }

    /**
     * [180,0]: the client sends the hex of its key (21) and gets a random string (21); both sides key
     * the link with the client's PasswordEncryptor.encrypt(key, random), as SocketConnection does.
     */
    private void connect(Request r, RecordTable t) throws StandInError {
        String hex = t.getString(21).trim();
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            throw new StandInError("连接请求错误");
        }
        byte[] clientKey = new byte[hex.length() / 2];
        for (int i = 0; i < clientKey.length; i++) {
            clientKey[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        byte[] rnd = new byte[12];
        CryptoUtil.fillRandom(rnd, 12);
        StringBuilder s = new StringBuilder();
        for (byte b : rnd) {
            s.append(String.format("%02x", b));
        }
        String random = s.toString();
        r.key = null;
        r.reply(Tables.row(20, "期货交易服务器", 21, random));
        r.conn.sessionKey = PasswordEncryptor.getInstance().encrypt(clientKey, random).getBytes();
    }

    /** [180,2]: branch 3, account 22, password 16 */
    private void login(Request r, RecordTable t) throws StandInError {
        Account a = broker.account(t.getString(22));
        if (a == null || !Broker.FUTURES.equals(a.kind)) {
            throw new StandInError("账号不存在");
        }
        if (!a.passwords.get(Broker.TRADE_PASSWORD).equals(t.getString(16))) {
            throw new StandInError("交易密码错误");
        }
        r.conn.state.put(ACCOUNT, a);
        r.reply(Tables.row(1, a.id, 22, a.id, 3, a.branch, 23, a.name, 19, "登录成功"));
    }

    /** the link's account: the futures screens send a fixed account number after the login */
    private Account account(Request r, RecordTable t) throws StandInError {
        Account a = r.conn.get(ACCOUNT);
        if (a == null) {
            throw new StandInError("请先登录");
        }
        broker.matchAll(a);
        return a;
    }

    /**
     * [180,30]: contract 21, price 29, volume 35; the order panel's buttons send 26 as buy (0) or
     * sell (1) and 27 as open (0) or close (1). The answer carries the order number (70).
     */
    private void order(Request r, Account a, RecordTable t) throws Refused, StandInError {
        Market.Instrument ins = market.find(t.getString(21));
        if (ins == null || ins.kind != Market.FUTURE) {
            throw new StandInError("合约不存在");
        }
        double price;
        try {
            price = Double.parseDouble(t.getString(29).trim());
        } catch (NumberFormatException e) {
            throw new Refused("委托价格错误");
        }
        Order o = broker.place(a, ins, a.id, t.getInt(26) == 0 ? 1 : 2, t.getInt(27) == 0 ? 1 : 2, 0, 0, price, t.getInt(35));
        r.reply(Tables.row(70, o.no));
    }

    /** [180,31]: the futures contracts the account can trade */
    private RecordTable contracts() throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Market.Instrument ins : market.instruments()) {
            if (ins.kind == Market.FUTURE) {
                rows.add().put(20, "CFFEX").put(21, ins.code).put(22, ins.name).put(29, ins.format(market.lastPrice(ins)))
                        .put(35, String.valueOf(ins.multiplier)).put(40, String.format("%.2f", ins.marginRate));
            }
        }
        return table(rows);
    }

    private RecordTable funds(Account a) {
        double pl = 0;
        for (Position p : a.positions) {
            if (p.ins.kind == Market.FUTURE) {
                pl += broker.profit(p);
            }
        }
        double margin = broker.usedMargin(a), equity = a.cash + pl;
        return Tables.row(20, TradeService.money(equity), 21, TradeService.money(broker.available(a) + pl),
                22, TradeService.money(margin), 23, TradeService.money(pl), 24, TradeService.money(a.cash),
                25, String.format("%.2f", equity > 0 ? margin / equity * 100 : 0), 26, TradeService.money(a.frozen));
    }

    private RecordTable orders(Account a, boolean cancellable) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Order o : a.orders) {
            if (o.ins.kind != Market.FUTURE || (cancellable && !o.open())) {
                continue;
            }
            rows.add().put(20, "CFFEX").put(21, o.ins.code).put(22, o.ins.name).put(27, o.side == 1 ? "买" : "卖")
                    .put(30, o.offset == 1 ? "开仓" : "平仓").put(29, o.ins.format(o.price)).put(35, String.valueOf(o.qty))
                    .put(36, String.valueOf(o.filled)).put(37, o.status).put(70, o.no).put(71, String.format("%06d", o.time));
        }
        return table(rows);
    }

    private RecordTable trades(Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Trade x : a.trades) {
            if (x.ins.kind != Market.FUTURE) {
                continue;
            }
            rows.add().put(20, "CFFEX").put(21, x.ins.code).put(22, x.ins.name).put(27, x.side == 1 ? "买" : "卖")
                    .put(30, x.offset == 1 ? "开仓" : "平仓").put(29, x.ins.format(x.price)).put(35, String.valueOf(x.qty))
                    .put(70, x.orderNo).put(72, x.no).put(71, String.format("%06d", x.time));
        }
        return table(rows);
    }

    private RecordTable positions(Account a) throws Refused {
        Tables.Rows rows = new Tables.Rows();
        for (Position p : a.positions) {
            if (p.ins.kind != Market.FUTURE) {
                continue;
            }
            rows.add().put(20, p.ins.code).put(21, p.ins.name).put(27, p.side == 0 ? "多" : "空")
                    .put(35, String.valueOf(p.qty)).put(36, String.valueOf(p.available())).put(29, p.ins.format(p.cost))
                    .put(41, p.ins.format(market.lastPrice(p.ins))).put(32, TradeService.money(broker.profit(p)))
                    .put(40, TradeService.money(p.margin));
        }
        return table(rows);
    }

    private static RecordTable table(Tables.Rows rows) throws Refused {
        if (rows.size() == 0) {
            throw new Refused(TradeService.NO_RECORDS);
        }
        return rows.table();
    }
}
