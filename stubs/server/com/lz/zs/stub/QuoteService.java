// Stand-in for the attestation and quote servers: [144,6] attestation (address lists and passport),
// [144,7] quote login, [145,*] quotes read off the Market's walk, [13,54/55] trade statistics.
package com.lz.zs.stub;

import com.lz.zs.stub.FrameServer.Conn;
import com.lz.zs.stub.FrameServer.Request;
import com.lz.zs.stub.FrameServer.StandInError;
import com.lz.zs.stub.Market.Bar;
import com.lz.zs.stub.Market.Instrument;
import com.lz.zs.stub.Market.Quote;
import com.sellalia.common.protocol.ByteReader;
import com.sellalia.common.protocol.RecordBuffer;
import com.sellalia.common.protocol.RecordTable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class QuoteService implements FrameServer.Handler {
    /** the client version this server offers; an older one is told where the newer one is */
    UpdateServer update;

    private final Market market;
    private final NewsService news;
    /** field 36 of the attestation answer: the servers' addresses */
    private final Supplier<String> addresses;
    /** self-selected lists uploaded with [145,53], by device */
    /** the market byte of [145,17] that asks for the link's self list (ProtocolHeader's default) */
    private static final int SELF_LIST = 101;
    private final Map<String, String[]> selfLists = new ConcurrentHashMap<String, String[]>();

    QuoteService(Market market, NewsService news, Supplier<String> addresses) {
        this.market = market;
        this.news = news;
        this.addresses = addresses;
    }

    @Override
    public void handle(Request r) throws Exception {
        if (news.accepts(r)) {
            news.handle(r);
            return;
        }
        switch (r.main()) {
            case 144:
                if (r.child() == 6) {
                    attest(r);
                } else if (r.child() == 7) {
                    login(r);
                }
                return;
            case 145:
                quote(r);
                return;
            case 13:
                statistics(r);
                return;
            default:
        }
    }

    private void quote(Request r) throws StandInError {
        switch (r.child()) {
            case 10: snapshot(r); break;
            case 11: search(r); break;
            case 12: list(r, 12); break;
            case 14: ticks(r); break;
            case 16: dayHistory(r); break;
            case 17: ranking(r); break;
            case 26: menu(r); break;
            case 27: chain(r, false); break;
            case 28: contracts(r); break;
            case 29: notices(r); break;
            case 32: kLine(r); break;
            case 33: trend(r); break;
            case 36: list(r, 36); break;
            case 53: selfList(r); break;
            case 71: betas(r); break;
            default:
        }
    }

    // ---------------------------------------------------------------- attestation and login

    /**
     * [144,6]: the servers' addresses (field 36) and a passport for the quote login (71). A generic
     * build (broker 0) gets every broker's trade servers, each named with its broker's name, by which
     * its login screens pick them (民生证券期权交易服务器).
     */
    private void attest(Request r) throws StandInError {
        RecordTable t = r.table();
        String device = t.getString(47);
        int broker = t.getInt(51);
        if (broker < 0) {
            throw new StandInError("券商代码错误");
        }
        String urls = addresses.get();
        r.reply(Tables.row(36, broker == 0 ? urls.replaceAll("\\|(期权|股票)", "|" + Broker.NAME + "$1") : urls,
                71, passport(device + "@" + broker)));
    }

    /** a passport is an id and its digest under the market's seed, so any run with the seed takes it */
    String passport(String id) {
        String body = Integer.toHexString(id.hashCode()) + Long.toHexString(market.now());
        return body + "." + digest(body);
    }

    boolean validPassport(String p) {
        int dot = p == null ? -1 : p.lastIndexOf('.');
        return dot > 0 && digest(p.substring(0, dot)).equals(p.substring(dot + 1));
    }

    private String digest(String body) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest((market.seed + ":" + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                s.append(String.format("%02x", h[i]));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** [144,7]: passport checked; update URL (46) when the client is older, notice (38), marquee (74) */
    private void login(Request r) throws StandInError {
        RecordTable t = r.table();
        if (!validPassport(t.getString(71))) {
            throw new StandInError("用户凭证无效，请重新认证");
        }
        String version = t.getString(20);
        boolean older = version.compareTo(update.version) < 0;
        r.conn.state.put("hq.login", Boolean.TRUE);
        r.reply(Tables.row(46, older ? update.url() : "",
                28, older ? "新版本 " + update.version : "",
                38, news.latestNotice(),
                74, marquee()));
    }

    /** the underlyings' last prices and changes */
    private String marquee() {
        StringBuilder s = new StringBuilder();
        for (Instrument ins : market.instruments()) {
            if (!ins.options.isEmpty()) {
                Quote q = market.quote(ins);
                s.append(ins.name).append(' ').append(ins.format(q.last)).append(' ')
                        .append(String.format("%+.2f%%", (q.last / q.preClose - 1) * 100)).append("    ");
            }
        }
        return s.toString().trim();
    }

    // ---------------------------------------------------------------- request fields

    private static int u8(Request r, int at) {
        return at < r.bytes().length ? r.bytes()[at] & 0xFF : 0;
    }

    private static int u16(Request r, int at) {
        return at + 1 < r.bytes().length ? ByteReader.readShort(r.bytes(), at) & 0xFFFF : 0;
    }

    private static int i32(Request r, int at) {
        return at + 3 < r.bytes().length ? ByteReader.readInt(r.bytes(), at) : 0;
    }

    private static String code(Request r, int at) {
        byte[] b = r.bytes();
        int n = 0;
        while (n < 8 && at + n < b.length && b[at + n] != 0) {
            n++;
        }
        return new String(b, at, n, StandardCharsets.UTF_8).trim();
    }

    /** a count byte at at and that many field ids after it */
    private static int[] ids(Request r, int at) {
        int n = u8(r, at);
        int[] ids = new int[Math.max(0, Math.min(n, r.bytes().length - at - 1))];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = u8(r, at + 1 + i);
        }
        return ids;
    }

    private Instrument instrument(Request r, int marketAt, int codeAt) throws StandInError {
        Instrument ins = market.find(u8(r, marketAt), code(r, codeAt));
        if (ins == null) {
            throw new StandInError("代码不存在");
        }
        return ins;
    }

    private static void header(Bin b, int[] ids) {
        b.u8(ids.length);
        for (int id : ids) {
            b.u8(id);
        }
    }

    // ---------------------------------------------------------------- quotes

    /** [145,10]: one quote; the second id list is pushed as it changes */
    private void snapshot(Request r) throws StandInError {
        Instrument ins = instrument(r, 16, 17);
        int[] ids = QuoteFields.filter(ids(r, 25));
        int[] pushIds = QuoteFields.filter(ids(r, 26 + ids(r, 25).length));
        subscribe(r, single(ins, ids), "sub.10", () -> single(ins, pushIds.length > 0 ? pushIds : ids));
    }

    private List<byte[]> single(Instrument ins, int[] ids) {
        Bin b = new Bin();
        header(b, ids);
        QuoteFields.record(b, ids, market, market.quote(ins));
        return one(b);
    }

    private static List<byte[]> one(Bin b) {
        List<byte[]> l = new ArrayList<byte[]>();
        l.add(b.toBytes());
        return l;
    }

    /** [145,36] and [145,12]: quotes of a code list (count, then records); [145,12] is pushed */
    private void list(Request r, int child) {
        int n = u8(r, 16);
        List<Instrument> found = new ArrayList<Instrument>();
        for (int i = 0; i < n; i++) {
            int at = 18 + i * 9;
            Instrument ins = market.find(u8(r, at), code(r, at + 1));
            if (ins != null) {
                found.add(ins);
            }
        }
        int idsAt = 18 + n * 9;
        int[] ids = QuoteFields.filter(ids(r, idsAt));
        Head head = (b, count, fields) -> {
            b.i16(count);
            header(b, fields);
        };
        if (child == 12) {
            int[] pushIds = QuoteFields.filter(ids(r, idsAt + 1 + ids(r, idsAt).length));
            subscribe(r, records(found, ids, head), "sub.12", () -> records(found, pushIds.length > 0 ? pushIds : ids, head));
        } else {
            r.reply(records(found, ids, head));
        }
    }

    interface Head {
        void write(Bin b, int count, int[] ids);
    }

    /** records of the instruments in packages, each package with its own head */
    private List<byte[]> records(List<Instrument> list, int[] ids, Head head) {
        List<byte[]> out = new ArrayList<byte[]>();
        int i = 0;
        do {
            Bin b = new Bin();
            head.write(b, 0, ids);
            int start = b.size(), count = 0;
            while (i < list.size() && b.size() < FrameServer.MAX_BODY - 600) {
                QuoteFields.record(b, ids, market, market.quote(list.get(i)));
                i++;
                count++;
            }
            byte[] bytes = b.toBytes();
            Bin again = new Bin();
            head.write(again, count, ids);
            System.arraycopy(again.toBytes(), 0, bytes, 0, start);
            out.add(bytes);
        } while (i < list.size());
        return out;
    }

    /** [145,11]: codes or names that start with / contain the text */
    private void search(Request r) {
        byte[] b = r.bytes();
        int end = 16;
        while (end < 24 && b[end] != 0) {
            end++;
        }
        String text = new String(b, 16, end - 16, StandardCharsets.UTF_8).trim();
        int kind = u8(r, 24);
        int[] marketIds = kind == 2 ? ids(r, 25) : new int[0];
        int nameLen = kind == 2 ? 40 : 16;
        Bin out = new Bin();
        out.u8(0).u8(0);
        int count = 0;
        for (Instrument ins : market.instruments()) {
            if (count >= 100 || text.isEmpty()) {
                break;
            }
            if (marketIds.length > 0 && !contains(marketIds, ins.market)) {
                continue;
            }
            if (ins.code.startsWith(text) || ins.name.contains(text)) {
                out.u8(ins.market).text(ins.code, 8).u8(ins.kind == Market.OPTION ? 3 : 1).chars(ins.name, nameLen);
                count++;
            }
        }
        out.u8At(0, count);
        r.reply(one(out));
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /** [145,26]: underlyings of the market's options (under their own market), one item per expiry month */
    private void menu(Request r) {
        int m = u8(r, 16);
        List<Instrument> options = new ArrayList<Instrument>();
        for (Instrument ins : market.instruments()) {
            if (ins.isOption() && (m == 0 || ins.market == m)) {
                options.add(ins);
            }
        }
        TreeMap<String, TreeSet<Integer>> menu = new TreeMap<String, TreeSet<Integer>>();
        Map<String, Integer> marketOf = new TreeMap<String, Integer>();
        for (Instrument o : options) {
            menu.computeIfAbsent(o.underlying.code, k -> new TreeSet<Integer>()).add(o.expiry);
            marketOf.put(o.underlying.code, o.underlying.market);
        }
        Bin b = new Bin();
        int count = 0;
        for (TreeSet<Integer> s : menu.values()) {
            count += s.size();
        }
        b.i16(0).i16(count).i16(count);
        while (b.size() < 16) {
            b.u8(0);
        }
        for (Map.Entry<String, TreeSet<Integer>> e : menu.entrySet()) {
            for (int expiry : e.getValue()) {
                b.u8(marketOf.get(e.getKey())).text(e.getKey(), 8).i32(expiry);
            }
        }
        r.reply(one(b));
    }

    /** the T-quote's default fields when the request lists none */
    private static final int[] CHAIN_FIELDS = {163, 9, 10, 11, 19, 31, 22, 32, 188, 170, 74, 7, 189, 5, 1, 23, 6, 8, 70, 71, 72, 73};

    /** [145,27]: the option chain of an underlying and expiry (calls and puts by strike); pushed until asked without fields */
    private void chain(Request r, boolean push) throws StandInError {
        Instrument u = instrument(r, 16, 17);
        int expiry = i32(r, 26);
        int start = u16(r, 30), count = u16(r, 32);
        int[] asked = r.bodyLength() > 32 ? ids(r, 48) : new int[0];
        if (asked.length == 0 && r.child() == 27) {
            // the T-quote leaving the screen sends the page without field lists: the push ends
            subscriptions(r.conn).remove("sub.27");
            return;
        }
        int[] ids = asked.length > 0 ? QuoteFields.filter(asked) : CHAIN_FIELDS;
        int[] pushAsked = asked.length > 0 ? ids(r, 49 + asked.length) : new int[0];
        int[] pushIds = pushAsked.length > 0 ? QuoteFields.filter(pushAsked) : ids;
        subscribe(r, chainBody(u, expiry, start, count, ids, u8(r, 16)), "sub.27", () -> chainBody(u, expiry, start, count, pushIds, u8(r, 16)));
    }

    private List<Instrument> chainOf(Instrument u, int expiry) {
        List<Instrument> list = new ArrayList<Instrument>();
        for (Instrument o : u.options) {
            if (expiry == 0 || o.expiry == expiry) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparingDouble((Instrument o) -> o.strike).thenComparing(o -> o.callPut));
        return list;
    }

    private List<byte[]> chainBody(Instrument u, int expiry, int start, int count, int[] ids, int askedMarket) {
        List<Instrument> all = chainOf(u, expiry);
        List<Instrument> page = all.subList(Math.min(start, all.size()), count > 0 ? Math.min(all.size(), start + count) : all.size());
        return records(page, ids, (b, n, fields) -> {
            b.u8(askedMarket).text(u.code, 8).u8(0).i32(expiry).i16(all.size()).i16(start).i16(n);
            while (b.size() < 32) {
                b.u8(0);
            }
            header(b, fields);
        });
    }

    /** [145,28]: option contracts by underlying (market and code, as the T-menu names it), direction, expiry and moneyness */
    private void contracts(Request r) {
        int m = u8(r, 16);
        String code = code(r, 17);
        int direction = u8(r, 25), expiryIndex = u8(r, 26), moneyness = u8(r, 27);
        int start = u16(r, 31), count = u16(r, 33);
        int[] ids = QuoteFields.filter(ids(r, 48));
        List<Instrument> list = new ArrayList<Instrument>();
        for (Instrument o : market.instruments()) {
            if (!o.isOption() || (m != 0 && o.underlying.market != m) || (!code.isEmpty() && !o.underlying.code.equals(code))) {
                continue;
            }
            // as HybjActivity sends them (FilterNames): 0xFF all; direction 0 calls, 1 puts; expiry
            // 0..3 the underlying's months in order; moneyness 0..5 deep, mid, shallow in the
            // money, then shallow, mid, deep out of it
            if ((direction == 0 && o.callPut != 'C') || (direction == 1 && o.callPut != 'P')) {
                continue;
            }
            if (expiryIndex != 0xFF) {
                List<Integer> expiries = new ArrayList<Integer>(new TreeSet<Integer>(expiriesOf(o.underlying)));
                if (expiryIndex >= expiries.size() || expiries.get(expiryIndex) != o.expiry) {
                    continue;
                }
            }
            if (moneyness != 0xFF) {
                double s = market.lastPrice(o.underlying);
                double gap = (o.callPut == 'C' ? s - o.strike : o.strike - s) / s;
                int kind = gap > 0.10 ? 0 : gap > 0.05 ? 1 : gap > 0 ? 2 : gap > -0.05 ? 3 : gap > -0.10 ? 4 : 5;
                if (kind != moneyness) {
                    continue;
                }
            }
            list.add(o);
        }
        int total = list.size();
        List<Instrument> page = list.subList(Math.min(start, total), count > 0 ? Math.min(total, start + count) : total);
        r.reply(records(page, ids, (b, n, fields) -> {
            b.u8(m).text(code, 8);
            while (b.size() < 15) {
                b.u8(0);
            }
            b.i16(total).i16(start).i16(n);
            while (b.size() < 32) {
                b.u8(0);
            }
            header(b, fields);
        }));
    }

    private static List<Integer> expiriesOf(Instrument u) {
        List<Integer> l = new ArrayList<Integer>();
        for (Instrument o : u.options) {
            l.add(o.expiry);
        }
        return l;
    }

    /** [145,17]: a market's codes but its indexes, sorted by the requested column (SortTypeMapper's codes), paged */
    private void ranking(Request r) {
        int m = u8(r, 16), sortType = u8(r, 18), start = u16(r, 19), num = u16(r, 21);
        int[] ids = QuoteFields.filter(ids(r, 23));
        List<Instrument> list = new ArrayList<Instrument>();
        for (Instrument ins : market.instruments()) {
            if ((m == 0 || ins.market == m) && !ins.isIndex) {
                list.add(ins);
            }
        }
        if (m == SELF_LIST) {
            list = selfList(r.conn);
        }
        Map<Instrument, Quote> quotes = new java.util.HashMap<Instrument, Quote>();
        for (Instrument ins : list) {
            quotes.put(ins, market.quote(ins));
        }
        boolean ascending = (sortType & 0x80) != 0;
        Comparator<Instrument> by = Comparator.comparingDouble(ins -> sortKey(quotes.get(ins), sortType & 0x7F));
        if (m != SELF_LIST || sortType != 0) {
            list.sort(ascending ? by : by.reversed());
        }
        List<Instrument> list2 = list;
        List<Instrument> page = list.subList(Math.min(start, list.size()), Math.min(list.size(), start + (num > 0 ? num : list.size())));
        r.reply(records(page, ids, (b, n, fields) -> {
            b.u8(m).u8(sortType).u8(0).i16(start).i16(list2.size());
            b.i16(n);
            header(b, fields);
        }));
    }

    /** the link's uploaded self list ("01510050,1810005002,": market, two digits for 1 and 2, then code), in its order */
    private List<Instrument> selfList(FrameServer.Conn conn) {
        List<Instrument> list = new ArrayList<Instrument>();
        Object codes = conn.state.get("selfList");
        for (String entry : codes == null ? new String[0] : codes.toString().split(",")) {
            for (Instrument ins : market.instruments()) {
                if (entry.equals((ins.market < 10 ? "0" + ins.market : "" + ins.market) + ins.code)) {
                    list.add(ins);
                }
            }
        }
        return list;
    }

    private static double sortKey(Quote q, int sortType) {
        switch (sortType) {
            case 2: return q.last - q.preClose;
            case 3: return q.last;
            case 15: return q.preClose;
            case 16: return q.high;
            case 17: return q.low;
            case 18: return (q.high - q.low) / q.preClose;
            case 24: return q.open;
            case 38: return q.openInterest;
            case 59: return q.underlyingPrice;
            default: return q.last / q.preClose - 1;
        }
    }

    /**
     * [145,14]: the last ticks, oldest first: time (seconds of the day) and price as deltas, side,
     * volume, position change (仓差) and its kind (性质: 2 多开, 7 空开, 1 多换, 6 空换), volume
     */
    private void ticks(Request r) throws StandInError {
        Instrument ins = instrument(r, 16, 17);
        int n = Math.max(1, u16(r, 25));
        List<double[]> ticks = market.ticks(ins, n);
        List<byte[]> out = new ArrayList<byte[]>();
        int i = 0;
        do {
            Bin b = new Bin();
            b.u8(ins.market).text(ins.code, 8).i16(0);
            int countAt = 9, count = 0, prevTime = 0, prevPrice = 0;
            double prev = market.preClose(ins);
            while (i < ticks.size() && b.size() < FrameServer.MAX_BODY - 30) {
                double[] t = ticks.get(i++);
                int hhmmss = market.tickTime((int) t[0]), price = ins.scale(t[1]);
                int time = hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
                boolean up = t[1] >= prev;
                // positions grow by a third of the volume, as the options' open interest does
                long opened = ins.kind == Market.STOCK ? 0 : (long) t[2] / 3;
                // volume and position change in shares, as 明细 divides them by field 40; the last volume as the
                // 分时 and 横屏 tick lists show it, in contracts
                b.i32(time - prevTime).i32(price - prevPrice).u8(up ? 0 : 1).i64(QuoteFields.shares(ins, (long) t[2]))
                        .i32(QuoteFields.shares(ins, opened)).u8(opened > 0 ? (up ? 2 : 7) : (up ? 1 : 6)).i32((long) t[2]);
                prevTime = time;
                prevPrice = price;
                prev = t[1];
                count++;
            }
            b.i16At(countAt, count);
            out.add(b.toBytes());
        } while (i < ticks.size());
        r.reply(out);
    }

    /** [145,16]: day bars between two dates, the last maxQuantity of them, 48 bytes each */
    private void dayHistory(Request r) throws StandInError {
        Instrument ins = instrument(r, 16, 17);
        int from = i32(r, 26), to = i32(r, 30), max = u16(r, 34);
        List<Bar> bars = new ArrayList<Bar>();
        for (Bar b : market.dayBars(ins)) {
            if ((from == 0 || b.date >= from) && (to == 0 || b.date <= to)) {
                bars.add(b);
            }
        }
        if (max > 0 && bars.size() > max) {
            bars = bars.subList(bars.size() - max, bars.size());
        }
        List<byte[]> out = new ArrayList<byte[]>();
        int i = 0;
        double prevClose = market.preClose(ins);
        do {
            Bin b = new Bin();
            b.u8(ins.kind == Market.STOCK ? 0x10 : 0).text(ins.code, 8).i16(0);
            int count = 0;
            while (i < bars.size() && b.size() < FrameServer.MAX_BODY - 48) {
                Bar k = bars.get(i);
                double pc = i > 0 ? bars.get(i - 1).close : prevClose;
                b.i32(k.date).i32(ins.scale(k.open)).i32(ins.scale(k.high)).i32(ins.scale(k.low)).i32(ins.scale(k.close))
                        .i32(ins.scale(pc)).i64(k.volume).i32(Math.round(k.amount)).i32(0).i64(ins.scale(k.close));
                i++;
                count++;
            }
            b.i16At(9, count);
            out.add(b.toBytes());
        } while (i < bars.size());
        r.reply(out);
    }

    /** the minutes of a K-line period code (1 = day bars) */
    private static int periodMinutes(int period) {
        switch (period) {
            case 4: return 5;
            case 5: return 60;
            case 6: return 15;
            case 7: return 30;
            case 8: return 1;
            default: return 0;
        }
    }

    /** [145,32]: K-line bars of the period, oldest first, the requested fields; volumes and amounts as the chart's popup shows them */
    private void kLine(Request r) throws StandInError {
        Instrument ins = instrument(r, 16, 17);
        int period = u8(r, 26), count = Math.max(1, u16(r, 35));
        int[] ids = ids(r, 37);
        int minutes = periodMinutes(period);
        List<Bar> bars = minutes > 0 ? market.minuteKLines(ins, minutes, count) : market.dayBars(ins);
        if (bars.size() > count) {
            bars = bars.subList(bars.size() - count, bars.size());
        }
        int[] fields = klineFields(ids);
        List<byte[]> out = new ArrayList<byte[]>();
        int i = 0;
        do {
            Bin b = new Bin();
            b.u8(ins.market).text(ins.code, 8).u8(period).u8(0).i16(0).i32(bars.size()).i32(i);
            header(b, fields);
            int count2 = 0;
            long cumulative = 0;
            for (int k = 0; k < i; k++) {
                cumulative += bars.get(k).volume;
            }
            boolean first = true;
            while (i < bars.size() && b.size() < FrameServer.MAX_BODY - 64) {
                Bar k = bars.get(i++);
                long before = cumulative;
                cumulative += k.volume;
                for (int f : fields) {
                    switch (f) {
                        case 1: b.i32(k.date); break;
                        case 2: b.i32(ins.scale(k.open)); break;
                        case 3: b.i32(ins.scale(k.high)); break;
                        case 4: b.i32(ins.scale(k.low)); break;
                        case 5: b.i32(ins.scale(k.close)); break;
                        case 6: b.i64(k.volume); break;
                        case 16: b.i64(Math.round(k.amount)); break;
                        case 17: b.i64(QuoteFields.shares(ins, k.openInterest)); break;
                        case 28: b.i64(first ? cumulative : cumulative - before); break;
                        case 29: b.i32(minutes > 0 ? k.time : 0); break;
                        default:
                    }
                }
                first = false;
                count2++;
            }
            b.i16At(11, count2);
            out.add(b.toBytes());
        } while (i < bars.size());
        r.reply(out);
    }

    /** the K-line field ids the client reads (PacketParser.quoteFieldSize), in the asked order */
    private static int[] klineFields(int[] asked) {
        int[] out = new int[asked.length];
        int n = 0;
        for (int id : asked) {
            if (id == 1 || id == 2 || id == 3 || id == 4 || id == 5 || id == 6 || id == 16 || id == 17 || id == 28 || id == 29) {
                out[n++] = id;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * [145,33]: today's minute trend from a start index; time (20) and volume (22) as deltas; amounts in
     * fen, an option's open interest in shares (the chart divides them by 100 and by field 40), volumes as
     * the chart shows them
     */
    private void trend(Request r) throws StandInError {
        Instrument ins = instrument(r, 16, 17);
        int start = u16(r, 25);
        int[] asked = ids(r, 27);
        int[] fields = new int[asked.length];
        int n = 0;
        for (int id : asked) {
            if ((id >= 1 && id <= 10) || (id >= 14 && id <= 24)) {
                fields[n++] = id;
            }
        }
        fields = Arrays.copyOf(fields, n);
        List<Bar> bars = market.minuteBars(ins);
        Quote q = market.quote(ins);
        List<byte[]> out = new ArrayList<byte[]>();
        int i = Math.min(start, bars.size());
        long cumulative = 0;
        double amount = 0;
        for (int k = 0; k < i; k++) {
            cumulative += bars.get(k).volume;
            amount += bars.get(k).amount;
        }
        do {
            Bin b = new Bin();
            b.u8(ins.market).text(ins.code, 8).i16(start).i16(0);
            header(b, fields);
            int count = 0, prevMinute = 0;
            boolean first = true;
            while (i < bars.size() && b.size() < FrameServer.MAX_BODY - 100) {
                Bar k = bars.get(i);
                long before = cumulative;
                cumulative += k.volume;
                amount += k.amount;
                int minute = k.time / 100 * 60 + k.time % 100;
                double avg = cumulative > 0 ? amount / cumulative / (ins.kind == Market.STOCK ? 1 : ins.multiplier) : k.close;
                for (int f : fields) {
                    switch (f) {
                        case 1: b.i32(ins.scale(k.close)); break;
                        case 2: b.i32((int) Math.round(avg * 10000)); break;
                        case 3: b.i64(k.volume); break;
                        case 4: b.i64(Math.round(k.amount * 100)); break;
                        case 5: b.i32(QuoteFields.shares(ins, q.openInterest * (i + 1) / Math.max(1, bars.size()))); break;
                        case 6: b.i32(ins.scale(k.close - ins.tickSize())); break;
                        case 7: b.i32(ins.scale(k.close + ins.tickSize())); break;
                        case 8: case 9: b.i32((int) (k.volume / 2)); break;
                        case 10: b.i32(ins.scale(q.preClose)); break;
                        case 14: b.i32(ins.scale(k.high)); break;
                        case 15: b.i32(ins.scale(k.low)); break;
                        case 16: b.i32(ins.scale(k.open)); break;
                        case 17: b.i32(ins.scale(k.close)); break;
                        case 18: b.i32(ins.scale(q.preClose)); break;
                        case 19: b.i32((int) Math.round((k.close / q.preClose - 1) * 10000)); break;
                        case 20: b.i16(minute - prevMinute); break;
                        case 21: b.i16((int) Math.min(Short.MAX_VALUE, k.volume / 3 + 1)); break;
                        case 22: b.i64(first ? cumulative : cumulative - before); break;
                        case 23: b.i64(Math.round(amount * 100)); break;
                        case 24: b.i64(k.volume / 4); break;
                        default:
                    }
                }
                prevMinute = minute;
                first = false;
                i++;
                count++;
            }
            b.i16At(11, count);
            out.add(b.toBytes());
        } while (i < bars.size());
        r.reply(out);
    }

    /** [145,29]: the notices (重要通告) as records, paged by start and size */
    private void notices(Request r) {
        int start = u16(r, 37), size = Math.max(1, u16(r, 39));
        int[] ids = QuoteFields.filter(ids(r, 48));
        List<Instrument> all = new ArrayList<Instrument>();
        for (Instrument ins : market.instruments()) {
            if (ins.isOption()) {
                all.add(ins);
            }
        }
        List<Instrument> page = all.subList(Math.min(start, all.size()), Math.min(all.size(), start + size));
        r.reply(records(page, ids, (b, n, fields) -> {
            b.u8(0).text(Integer.toHexString(all.size() * 31 + start), 20).i16(all.size()).i16(start).i16(n);
            while (b.size() < 32) {
                b.u8(0);
            }
            header(b, fields);
        }));
    }

    /** [145,53]: keeps the uploaded self-selected list per device and for the link */
    private void selfList(Request r) {
        RecordBuffer in = new RecordBuffer();
        in.writeRaw(Arrays.copyOfRange(r.bytes(), 16, 16 + r.bodyLength()), r.bodyLength());
        String device = in.getString(2);
        int action = in.getInt(1);
        String codes = in.getString(4);
        String stamp = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date(market.now()));
        // the screens upload their whole list each time (action 2), and the self-list ranking
        // ([145,17], market 101) quotes it on this link
        int update = 0;
        selfLists.put(device, new String[]{codes, stamp});
        r.conn.state.put("selfList", codes);
        RecordBuffer out = new RecordBuffer();
        out.writeIntPair(1, action);
        out.writeString(2, device);
        out.writeString(3, stamp);
        out.writeString(4, codes);
        out.writeIntPair(5, update);
        byte[] body = new byte[FrameServer.MAX_BODY];
        int n = out.readTo(body, 0, body.length);
        List<byte[]> l = new ArrayList<byte[]>();
        l.add(Arrays.copyOf(body, n));
        r.reply(l);
    }

    /**
     * [145,71]: the hedge screen's (组合对冲) betas of stocks against an underlying (17): the return period
     * in trading days (25, 计算周期), the days looked back (26, 时间范围) and the positions' codes (count at
     * 48, then 9 bytes each from 50, the code after the first); per stock one group of two levels,
     * equal-weight (0) and recent-weighted (1) returns, each with the beta, the number of returns and
     * the adjusted beta 0.33 + 0.67 beta that the screen reads
     */
    private void betas(Request r) throws StandInError {
        Instrument u = market.find(code(r, 17));
        if (u == null || u.isOption()) {
            throw new StandInError("代码不存在");
        }
        int period = Math.max(1, u8(r, 25)), days = Math.max(2 * period, u8(r, 26)), count = u16(r, 48);
        List<Bar> ub = market.dayBars(u);
        Bin b = new Bin();
        b.u8(u8(r, 16)).text(u.code, 8).u8(0).i16(0).u8(0).u8(2).i16(count).i16(u.decimals);
        while (b.size() < 32) {
            b.u8(0);
        }
        for (int i = 0; i < count; i++) {
            Instrument s = market.find(code(r, 50 + 9 * i + 1));
            if (s == null || s.isOption()) {
                throw new StandInError("代码不存在");
            }
            List<Bar> sb = market.dayBars(s);
            b.u8(i + 1).text(s.code, 8);
            for (int k = 0; k < 2; k++) {
                // returns over period days, newest first; the recent-weighted level weighs each older one by 0.94
                double sw = 0, su = 0, ss = 0, suu = 0, sus = 0;
                int n = 0;
                for (int d = ub.size() - 1; d - period >= ub.size() - 1 - days; d -= period, n++) {
                    double w = k == 0 ? 1 : Math.pow(0.94, n);
                    double ru = ub.get(d).close / ub.get(d - period).close - 1, rs = sb.get(d).close / sb.get(d - period).close - 1;
                    sw += w;
                    su += w * ru;
                    ss += w * rs;
                    suu += w * ru * ru;
                    sus += w * ru * rs;
                }
                double var = suu / sw - (su / sw) * (su / sw), beta = var > 0 ? (sus / sw - su / sw * ss / sw) / var : 0;
                b.u8(k).f64(beta).f64(n).f64(0.33 + 0.67 * beta);
            }
        }
        r.reply(one(b));
    }

    /**
     * [13,54] / [13,55]: the option statistics (期权成交统计) of an underlying (18..23) and contract
     * month (24, yyyyMM) on a day (28, yyyyMMdd: 0 or today is now, a day without trading has no
     * records): calls against puts in total, then by strike (at most 20 a package); volumes and
     * positions in contracts, amounts and pain values in yuan, as the page shows them; the sides' mean
     * changes as fractions, plain then weighted by position (the page shows them × 100).
     */
    private void statistics(Request r) throws StandInError {
        byte[] b = r.bytes();
        int n = 0;
        while (n < 6 && b[18 + n] != 0) {
            n++;
        }
        Instrument u = market.find(new String(b, 18, n, StandardCharsets.UTF_8));
        int month = i32(r, 24), day = i32(r, 28);
        if (u == null || u.options.isEmpty()) {
            throw new StandInError("代码不存在");
        }
        TreeMap<Double, Quote[]> byStrike = new TreeMap<Double, Quote[]>();
        for (Instrument o : u.options) {
            Quote q = month == 0 || o.expiry / 100 == month ? market.quote(o, day) : null;
            if (q != null) {
                byStrike.computeIfAbsent(o.strike, k -> new Quote[2])[o.callPut == 'C' ? 0 : 1] = q;
            }
        }
        if (byStrike.isEmpty()) {
            throw new StandInError(TradeService.NO_RECORDS);
        }
        if (r.child() == 54) {
            double[] sum = new double[10];
            double[] chg = new double[4];
            int[] count = new int[2];
            for (Quote[] pair : byStrike.values()) {
                for (int side = 0; side < 2; side++) {
                    Quote q = pair[side];
                    if (q != null) {
                        sum[side] += q.volume;
                        sum[2 + side] += q.amount;
                        sum[4 + side] += netBuy(q);
                        sum[6 + side] += q.openInterest;
                        sum[8 + side] += q.volume / 3;
                        chg[side] += (q.last - q.preClose) / q.preClose;
                        chg[2 + side] += (q.last - q.preClose) / q.preClose * q.openInterest;
                        count[side]++;
                    }
                }
            }
            Bin out = new Bin();
            out.i64((long) sum[0]).i64((long) sum[1]).f64(sum[2]).f64(sum[3]).i64((long) sum[4]).i64((long) sum[5])
                    .i64((long) sum[6]).i64((long) sum[7]).i64((long) sum[8]).i64((long) sum[9])
                    .i32(Math.round(maxPain(byStrike) * 10000))
                    .f32((float) (chg[0] / Math.max(1, count[0]))).f32((float) (chg[1] / Math.max(1, count[1])))
                    .f32((float) (chg[2] / Math.max(1, sum[6]))).f32((float) (chg[3] / Math.max(1, sum[7]))).f32(0).f32(0);
            r.reply(one(out));
            return;
        }
        List<byte[]> out = new ArrayList<byte[]>();
        Bin bin = null;
        int rows = 0;
        for (Map.Entry<Double, Quote[]> e : byStrike.entrySet()) {
            if (bin == null || rows == 20) {
                bin = new Bin().i16(0);
                out.add(null);
                rows = 0;
            }
            Quote c = e.getValue()[0], p = e.getValue()[1];
            bin.i32(Math.round(e.getKey() * 10000)).i64(c == null ? 0 : c.volume).i64(p == null ? 0 : p.volume)
                    .f64(c == null ? 0 : c.amount).f64(p == null ? 0 : p.amount).i64(c == null ? 0 : netBuy(c))
                    .i64(p == null ? 0 : netBuy(p)).i64(c == null ? 0 : c.openInterest).i64(p == null ? 0 : p.openInterest)
                    .i64(c == null ? 0 : c.volume / 3).i64(p == null ? 0 : p.volume / 3)
                    .f32(c == null ? 0 : (float) c.iv).f32(p == null ? 0 : (float) p.iv)
                    .f32((float) pain(byStrike, e.getKey(), 0)).f32((float) pain(byStrike, e.getKey(), 1));
            rows++;
            out.set(out.size() - 1, bin.toBytes());
        }
        r.reply(out);
    }

    /** buyers' volume less sellers' (contracts): trades at or above the trade before them count as bought */
    private static long netBuy(Quote q) {
        return 2 * q.bought - q.volume;
    }

    /** what the writers of one side would pay if the underlying settled at the price */
    private static double pain(TreeMap<Double, Quote[]> byStrike, double price, int side) {
        double total = 0;
        for (Map.Entry<Double, Quote[]> e : byStrike.entrySet()) {
            Quote q = e.getValue()[side];
            if (q != null) {
                double k = e.getKey();
                total += Math.max(0, side == 0 ? price - k : k - price) * q.openInterest * q.ins.multiplier;
            }
        }
        return total;
    }

    /** the strike at which the writers pay least (the balance point) */
    private static double maxPain(TreeMap<Double, Quote[]> byStrike) {
        double best = byStrike.firstKey(), least = Double.MAX_VALUE;
        for (double k : byStrike.keySet()) {
            double v = pain(byStrike, k, 0) + pain(byStrike, k, 1);
            if (v < least) {
                least = v;
                best = k;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- pushes

    interface Body {
        List<byte[]> get();
    }

    /**
     * answers the request and keeps it as the link's one subscription of the kind, pushed on every
     * tick of the walk; under the link's lock, which pushAll holds too, so no push of the
     * subscription it replaces comes after the answer
     */
    private void subscribe(Request r, List<byte[]> answer, String kind, Body body) {
        synchronized (r.conn) {
            r.reply(answer);
            subscriptions(r.conn).put(kind, new Object[]{r, body});
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object[]> subscriptions(Conn c) {
        return (Map<String, Object[]>) c.state.computeIfAbsent("hq.subs", k -> new ConcurrentHashMap<String, Object[]>());
    }

    /** pushes every link's subscriptions once */
    void pushAll(List<Conn> conns) {
        for (Conn c : conns) {
            synchronized (c) {
                for (Object[] sub : subscriptions(c).values()) {
                    try {
                        ((Request) sub[0]).push(((Body) sub[1]).get());
                    } catch (RuntimeException e) {
                        // a push that fails is dropped; the next tick tries again
                    }
                }
            }
        }
    }
}
