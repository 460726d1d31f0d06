package com.lz.zs.stub;

import com.sellalia.common.protocol.ByteReader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.utils.PasswordEncryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in servers over loopback, with frames built by the client's codec classes the way its
 * connection classes build them.
 */
public class StandInServerTest {
    private final AtomicLong clock = new AtomicLong(1_800_000_000_000L);
    private StandInServer server;

    @Before
    public void start() throws IOException {
        server = StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                42, 3000, clock::get);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static RecordTable table(Object... pairs) {
        RecordTable t = new RecordTable();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                t.putInt((Integer) pairs[i], (Integer) pairs[i + 1]);
            } else {
                t.putString((Integer) pairs[i], (String) pairs[i + 1]);
            }
        }
        return t;
    }

    @Test
    public void attestationGivesAddressesAndAPassportTheQuoteLoginTakes() throws IOException {
        try (Link auth = new Link(server.attestationPort()); Link hq = new Link(server.quotesPort())) {
            auth.sendPlain(144, 6, table(47, "device-1", 51, "50", 20, "V5.2.0.217"));
            RecordTable a = auth.read().table();
            assertTrue(a.getString(36).contains("type=1,addr1=127.0.0.1:" + server.quotesPort() + "|"));
            assertTrue(a.getString(36).contains("127.0.0.1:" + server.optionsPort() + "|期权交易服务器"));

            hq.sendPlain(144, 7, table(20, QuoteService.VERSION, 51, "50", 71, "forged.0000"));
            assertEquals("用户凭证无效，请重新认证", hq.read().error());
            hq.sendPlain(144, 7, table(20, QuoteService.VERSION, 51, "50", 71, a.getString(71)));
            Link.Reply ok = hq.read();
            assertNull(ok.error());
            assertEquals("", ok.table().getString(46));
        }
    }

    /** [145,36] body: count, 0, {market, code[8]}..., field count and ids */
    private static byte[] listRequest(String[] codes, int market, int... ids) {
        byte[] b = new byte[2 + codes.length * 9 + 1 + ids.length];
        b[0] = (byte) codes.length;
        for (int i = 0; i < codes.length; i++) {
            b[2 + i * 9] = (byte) market;
            byte[] c = codes[i].getBytes();
            System.arraycopy(c, 0, b, 3 + i * 9, c.length);
        }
        int at = 2 + codes.length * 9;
        b[at] = (byte) ids.length;
        for (int i = 0; i < ids.length; i++) {
            b[at + 1 + i] = (byte) ids[i];
        }
        return b;
    }

    @Test
    public void quoteListHasTheAskedFieldsOfKnownCodes() throws IOException {
        try (Link hq = new Link(server.quotesPort())) {
            hq.send(145, 36, 36, listRequest(new String[]{"10005002", "99999999", "510050"}, 18, 10, 5, 1, 14, 15, 19));
            Link.Reply r = hq.read();
            byte[] b = r.body;
            assertEquals(36, r.head.pageId);
            assertEquals(2, ByteReader.readShort(b, 0));
            assertEquals(6, b[2]);
            int at = 3 + 6;
            assertEquals("10005002", new String(b, at, 8).trim());
            int last = ByteReader.readInt(b, at + 8), preClose = ByteReader.readInt(b, at + 12);
            int up = ByteReader.readInt(b, at + 16), down = ByteReader.readInt(b, at + 20);
            assertTrue(last >= down && last <= up && preClose > 0);
            assertEquals(4, b[at + 24]);
        }
    }

    /** [145,32] body after the header, as PacketBuilder.packSubscribeRequest writes it */
    private static byte[] kLineRequest(String code, int market, int period, int count) {
        byte[] b = new byte[21 + 1 + 10 + 1 + 10];
        b[0] = (byte) market;
        System.arraycopy(code.getBytes(), 0, b, 1, code.length());
        b[9] = 1;
        b[10] = (byte) period;
        ByteReader.writeInt(b, 15, 20481231);
        ByteReader.writeShort(b, 19, (short) count);
        byte[] ids = {1, 2, 3, 4, 5, 6, 16, 17, 29, 28};
        b[21] = 10;
        System.arraycopy(ids, 0, b, 22, 10);
        b[32] = 10;
        System.arraycopy(ids, 0, b, 33, 10);
        return b;
    }

    @Test
    public void dayKLinesEndTodayOldestFirstWithinTheirRange() throws IOException {
        try (Link hq = new Link(server.quotesPort())) {
            hq.send(145, 32, 7, kLineRequest("510050", 1, 1, 240));
            List<Link.Reply> packages = hq.readAll();
            int bars = 0, lastDate = 0;
            for (Link.Reply p : packages) {
                byte[] b = p.body;
                int count = ByteReader.readShort(b, 11), fields = b[21];
                int at = 22 + fields;
                for (int i = 0; i < count; i++, at += 56) {
                    int date = ByteReader.readInt(b, at), high = ByteReader.readInt(b, at + 8), low = ByteReader.readInt(b, at + 12);
                    int close = ByteReader.readInt(b, at + 16);
                    assertTrue(date > lastDate);
                    assertTrue(low <= close && close <= high);
                    lastDate = date;
                    bars++;
                }
            }
            assertEquals(240, bars);
            assertEquals(server.market().today(), lastDate);
        }
    }

    private Link tradeLogin(int port, String account, String password) throws IOException {
        Link t = new Link(port);
        t.handshake();
        t.send(146, 1, 0, table(4, "9999", 2, account, 23, password, 46, "V5.2.0.217(20191223-1)"));
        Link.Reply r = t.read();
        assertNull(r.error());
        return t;
    }

    @Test
    public void optionOrderFillsAtTheAskAndShowsInOrdersAndPositions() throws IOException {
        try (Link t = tradeLogin(server.optionsPort(), "100001", "111111")) {
            t.send(146, 217, 0, table(1, "100001", 2, "", 6, ""));
            double before = Double.parseDouble(t.read().table().getString(23));

            t.send(146, 213, 0, table(1, "100001", 2, "", 5, "", 20, "10005001", 7, 1, 21, 1, 22, 1, 23, "0",
                    25, "0", 28, 2, 26, 7, 30, 0));
            Link.Reply placed = t.read();
            assertNull(placed.error());
            String no = placed.table().getString(29);

            t.send(146, 221, 0, table(1, "100001", 2, ""));
            RecordTable orders = t.read().table();
            assertEquals(1, orders.size());
            assertEquals(no, orders.getString(20));
            assertEquals("2", orders.getString(63));

            t.send(146, 218, 0, table(1, "100001", 2, "", 25, "0"));
            RecordTable positions = t.read().table();
            boolean found = false;
            for (int i = 0; i < positions.size(); i++) {
                positions.getTailInt(i);
                found |= "10005001".equals(positions.getString(20)) && "2".equals(positions.getString(31));
            }
            assertTrue(found);

            t.send(146, 217, 0, table(1, "100001", 2, "", 6, ""));
            double after = Double.parseDouble(t.read().table().getString(23));
            assertTrue(after < before);
        }
    }

    @Test
    public void aRestingOrderCanBeCancelledOnce() throws IOException {
        try (Link t = tradeLogin(server.optionsPort(), "100001", "111111")) {
            t.send(146, 213, 0, table(1, "100001", 2, "", 20, "10005003", 7, 1, 21, 1, 22, 1, 23, "0",
                    25, "0.0001", 28, 1, 26, 1, 30, 0));
            String no = t.read().table().getString(29);
            t.send(146, 222, 0, table(1, "100001", 2, ""));
            assertEquals(no, t.read().table().getString(20));
            t.send(146, 214, 0, table(1, "100001", 2, "", 20, no));
            assertNull(t.read().error());
            t.send(146, 214, 0, table(1, "100001", 2, "", 20, no));
            assertEquals("该委托已成交或已撤销，不能撤单", t.read().error());
            t.send(146, 222, 0, table(1, "100001", 2, ""));
            assertEquals(TradeService.NO_RECORDS, t.read().error());
        }
    }

    @Test
    public void tradeErrorsAreTheTextsTheScreensShow() throws IOException {
        try (Link t = new Link(server.optionsPort())) {
            t.handshake();
            t.send(146, 1, 0, table(2, "100001", 23, "000000"));
            assertEquals("交易密码错误", t.read().error());
        }
        try (Link t = tradeLogin(server.optionsPort(), "100002", "222222")) {
            t.send(146, 213, 0, table(1, "100002", 2, "", 20, "10005001", 7, 1, 21, 1, 22, 1, 23, "0",
                    25, "0", 28, 100, 26, 7, 30, 0));
            assertEquals("可用资金不足", t.read().error());
            t.send(146, 213, 0, table(1, "100002", 2, "", 20, "10009999", 7, 1, 21, 1, 22, 1, 23, "0",
                    25, "0", 28, 1, 26, 7, 30, 0));
            assertEquals("合约代码不存在", t.read().error());
            t.send(146, 213, 0, table(1, "100002", 2, "", 20, "10005001", 7, 1, 21, 2, 22, 2, 23, "0",
                    25, "0", 28, 1, 26, 7, 30, 0));
            assertEquals("可平仓数量不足", t.read().error());
        }
    }

    @Test
    public void bankTransfersMoveMoneyAndAreListed() throws IOException {
        try (Link t = tradeLogin(server.optionsPort(), "100001", "111111")) {
            t.send(146, 43, 0, table(1, "100001", 2, "", 20, "1", 13, "1000", 22, "0", 14, "000000", 6, 1));
            assertEquals("银行密码错误", t.read().error());
            t.send(146, 43, 0, table(1, "100001", 2, "", 20, "1", 13, "1000", 22, "0", 14, "123456", 6, 1));
            assertNull(t.read().error());
            t.send(146, 44, 0, table(1, "100001", 2, "", 35, "", 58, "", 69, ""));
            RecordTable records = t.read().table();
            assertEquals(1, records.size());
            assertEquals("1000.00", records.getString(24));
        }
    }

    @Test
    public void stockOrderFillsAndCanBeSeenAsATrade() throws IOException {
        try (Link t = tradeLogin(server.stocksPort(), "200001", "111111")) {
            t.send(146, 26, 0, table(1, "200001", 2, "", 8, "600000", 20, "0", 21, 1));
            int max = t.read().table().getInt(23);
            assertTrue(max > 0 && max % 100 == 0);
            t.send(146, 27, 0, table(1, "200001", 2, "", 5, "", 7, 1, 22, "1", 8, "600000", 20, "0", 23, 100, 21, 1, 24, 0));
            assertTrue(t.read().table().getString(19).startsWith("委托成功"));
            t.send(146, 5, 0, table(1, "200001", 2, "", 31, "", 32, ""));
            RecordTable trades = t.read().table();
            assertEquals("600000", trades.getString(8));
            assertEquals("100", trades.getString(24));
        }
    }

    @Test
    public void futuresLinkIsKeyedAsSocketConnectionKeysItThenLogsIn() throws IOException {
        try (Link t = new Link(server.futuresPort())) {
            PasswordEncryptor keys = PasswordEncryptor.getInstance();
            keys.init();
            t.sendPlain(180, 0, table(20, "127.0.0.1", 21, keys.getPublicKey()));
            String random = t.read().table().getString(21);
            byte[] cipher = keys.encrypt(keys.getKey(), random).getBytes();
            System.arraycopy(cipher, 0, t.key, 0, 16);
            t.send(180, 2, 0, table(3, "9999", 22, "300001", 16, "000000"));
            assertEquals("交易密码错误", t.read().error());
            t.send(180, 2, 0, table(3, "9999", 22, "300001", 16, "111111"));
            assertEquals("9999", t.read().table().getString(3));
            t.send(180, 54, 0, table(3, "9999", 1, "000001"));
            assertEquals("IF2706", t.read().table().getString(20));
            t.send(180, 52, 0, table(3, "9999", 1, "000001"));
            assertEquals(TradeService.NO_RECORDS, t.read().error());
        }
    }

    @Test
    public void minuteTrendCountsTheSessionsMinutesWithTimeDeltas() throws IOException {
        try (Link hq = new Link(server.quotesPort())) {
            byte[] b = new byte[1 + 8 + 2 + 1 + 3];
            b[0] = 1;
            System.arraycopy("510050".getBytes(), 0, b, 1, 6);
            b[11] = 3;
            b[12] = 1;
            b[13] = 20;
            b[14] = 22;
            hq.send(145, 33, 33, b);
            byte[] r = hq.read().body;
            int count = ByteReader.readShort(r, 11);
            assertEquals(Market.PREROLL_MINUTES + 1, count);
            int at = 14 + 3, minutes = 0;
            long volume = 0;
            for (int i = 0; i < count; i++, at += 14) {
                minutes += ByteReader.readShort(r, at + 4);
                volume += ByteReader.readLong(r, at + 6);
            }
            assertEquals(10 * 60 + 0, minutes);
            assertEquals(server.market().quote(server.market().find("510050")).volume, volume);
        }
    }

    @Test
    public void optionChainOfAnExpiryIsAnsweredThenPushed() throws IOException {
        try (Link hq = new Link(server.quotesPort())) {
            byte[] b = new byte[32 + 1 + 2 + 1 + 1];
            b[0] = 18;
            System.arraycopy("510050".getBytes(), 0, b, 1, 6);
            ByteReader.writeInt(b, 10, 20270624);
            b[32] = 2;
            b[33] = 10;
            b[34] = 5;
            b[35] = 1;
            b[36] = 5;
            hq.send(145, 27, 27, b);
            Link.Reply first = hq.read();
            assertEquals(6, ByteReader.readShort(first.body, 18));
            assertEquals("10005001", new String(first.body, 35, 8).trim());
            clock.addAndGet(3000);
            Link.Reply push = hq.read();
            assertEquals(2, push.head.replyType);
            assertEquals(1, push.body[32]);
        }
    }

    @Test
    public void newsTitlesOfACodeThenTheContentOfOne() throws IOException {
        try (Link news = new Link(server.newsPort())) {
            news.sendPlain(145, 81, table(26, "1", 27, "510050", 28, "10", 29, "0"));
            RecordTable titles = news.read().table();
            assertEquals(2, titles.size());
            titles.getTailInt(1);
            String title = titles.getString(23);
            news.sendPlain(145, 82, table(22, title));
            assertTrue(news.read().table().getString(24).contains("合约单位"));
            news.sendPlain(145, 81, table(26, "1", 27, "600000", 28, "10", 29, "0"));
            assertEquals(TradeService.NO_RECORDS, news.read().error());
        }
    }

    @Test
    public void exerciseAndItsCancelFreeTheContractsAgain() throws IOException {
        try (Link t = tradeLogin(server.optionsPort(), "100001", "111111")) {
            RecordTable2 max = new RecordTable2();
            max.setString(148, "100001");
            max.setString(736, "10005002");
            t.send(16, 2, 0, max);
            assertEquals(10, t.read().table2().getInt(187));
            RecordTable2 ex = new RecordTable2();
            ex.setString(148, "100001");
            ex.setString(736, "10005002");
            ex.setString(360, "4");
            t.send(16, 3, 0, ex);
            String no = Tables.string(t.read().table2(), 193);
            t.send(16, 2, 0, max);
            assertEquals(6, t.read().table2().getInt(187));
            RecordTable2 cancel = new RecordTable2();
            cancel.setString(148, "100001");
            cancel.setString(193, no);
            t.send(16, 4, 0, cancel);
            assertEquals(no, Tables.string(t.read().table2(), 193));
            t.send(16, 2, 0, max);
            assertEquals(10, t.read().table2().getInt(187));
        }
    }

    @Test
    public void lockedSharesCoverCallsAndCannotBeUnlockedWhileUsed() throws IOException {
        try (Link t = tradeLogin(server.optionsPort(), "100001", "111111")) {
            t.send(146, 216, 0, table(1, "100001", 2, "", 5, "", 20, "510050", 7, 1, 21, "43", 23, "20000"));
            assertNull(t.read().error());
            t.send(146, 213, 0, table(1, "100001", 2, "", 20, "10005003", 7, 1, 21, 2, 22, 1, 23, "1",
                    25, "0", 28, 2, 26, 7, 30, 0));
            assertNull(t.read().error());
            t.send(146, 216, 0, table(1, "100001", 2, "", 5, "", 20, "510050", 7, 1, 21, "44", 23, "10000"));
            assertEquals("可解锁数量不足", t.read().error());
            t.send(146, 213, 0, table(1, "100001", 2, "", 20, "10005003", 7, 1, 21, 2, 22, 1, 23, "1",
                    25, "0", 28, 1, 26, 7, 30, 0));
            assertEquals("备兑锁定数量不足", t.read().error());
        }
    }
}
