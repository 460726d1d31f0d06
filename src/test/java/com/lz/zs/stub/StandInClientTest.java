package com.lz.zs.stub;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellalia.common.app.QLDataLoad;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.FieldSet6;
import com.sellalia.common.bean.FlagItem2;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.OrderSettingBean;
import com.sellalia.common.bean.QueryResultBean;
import com.sellalia.common.bean.RangeItem;
import com.sellalia.common.bean.RefreshConfig;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockInfo2;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.SymbolItem;
import com.sellalia.common.bean.TradeParamBean;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.futures.trade.net.PositionNet;
import com.sellalia.futures.trade.net.TradeLoginNet;
import com.sellalia.futures.trade.request.BaseRequest;
import com.sellalia.news.NewsQuery;
import com.sellalia.utils.PasswordEncryptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own clients against the stand-in servers over loopback: the address lists point at the
 * servers' free ports, the requests go out through QuoteRequests, TradeConnection, TradeClient and
 * the futures nets, the answers come back through the client's dispatchers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInClientTest {
    private final AtomicLong clock = new AtomicLong(1_800_000_000_000L);
    private StandInServer server;
    private QlMobileApp app;
    private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                42, 500, clock::get);
        app = QlMobileApp.getInstance();
        app.init(RuntimeEnvironment.getApplication());
        app.initQlmobileCfg();
    }

    @After
    public void stop() {
        for (int type = 1; type <= 5; type++) {
            ConnectionManager.getInstance().closeClient(type);
        }
        if (app.mTradeqhNet != null) {
            app.mTradeqhNet.closeConnect();
        }
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** the next answer (what 100 data, 101 push or 102 text) to the child type */
    private Message answer(int what, int child) throws InterruptedException {
        await(() -> find(what, child) != null);
        Message m = find(what, child);
        received.remove(m);
        return m;
    }

    private Message answer(int child) throws InterruptedException {
        await(() -> find(-1, child) != null);
        Message m = find(-1, child);
        received.remove(m);
        return m;
    }

    private Message find(int what, int child) {
        synchronized (received) {
            for (Message m : received) {
                if ((what < 0 ? m.what == 100 || m.what == 102 : m.what == what) && m.arg1 == child) {
                    return m;
                }
            }
        }
        return null;
    }

    private ReceiveHandler quotes() throws InterruptedException {
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        ReceiveHandler hq = ConnectionManager.getInstance().getHqClient();
        await(() -> ConnectionManager.getInstance().isConnected(2));
        hq.setHandler(handler);
        return hq;
    }

    @Test
    public void attestationPointsTheAppAtTheQuoteServerWhoseLoginTakesThePassport() throws Exception {
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.attestationPort() + "|认证服务器|1"), "addr_attestation");
        ReceiveHandler auth = ConnectionManager.getInstance().getAttestationClient();
        await(() -> ConnectionManager.getInstance().isConnected(1));
        auth.setHandler(handler);
        RefreshConfig device = new RefreshConfig();
        device.position = 50;
        device.text = "device-1";
        QuoteRequests.sendCertifyLogin(auth, device);
        RecordTable certified = (RecordTable) answer(6).obj;
        QLDataLoad.updateConnectAddr(certified.getString(36));
        assertTrue(app.spUtils.getList("addr_hq").contains("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"));

        ReceiveHandler hq = ConnectionManager.getInstance().getHqClient();
        await(() -> ConnectionManager.getInstance().isConnected(2));
        hq.setHandler(handler);
        OrderSettingBean login = new OrderSettingBean();
        login.code = QuoteService.VERSION;
        login.flag = 50;
        login.password = "forged.0000";
        QuoteRequests.sendHqLogin(hq, login);
        assertEquals("用户凭证无效，请重新认证", answer(7).obj);
        login.password = certified.getString(71);
        QuoteRequests.sendHqLogin(hq, login);
        Message ok = answer(7);
        assertEquals(100, ok.what);
        assertEquals("", ((RecordTable) ok.obj).getString(46));
    }

    @Test
    public void quoteListAndKLineThroughTheQuoteClient() throws Exception {
        ReceiveHandler hq = quotes();
        List<StockInfo> codes = new ArrayList<StockInfo>();
        for (String code : new String[]{"510050", "99999999", "10005002"}) {
            StockInfo s = new StockInfo();
            s.market = 18;
            s.code = code;
            codes.add(s);
        }
        QuoteRequests.sendCodeList(hq, codes, Arrays.asList(10, 12, 5, 1, 14, 15));
        @SuppressWarnings("unchecked")
        List<StockInfo> list = (List<StockInfo>) answer(36).obj;
        assertEquals(2, list.size());
        StockInfo option = list.get(1);
        assertEquals("10005002", option.code);
        assertTrue(option.lastPrice >= option.downLimit && option.lastPrice <= option.upLimit);

        TradeSettings k = new TradeSettings();
        k.type = 1;
        k.account = "510050";
        k.flag1 = 1;
        k.flag2 = 1;
        k.expiryDate = 20481231;
        k.maxDuration = 240;
        QuoteRequests.sendRequest(hq, k, 7);
        ListResult bars = (ListResult) answer(32).obj;
        assertEquals(240, bars.items.size());
        for (int i = 1; i < bars.items.size(); i++) {
            KLineData bar = bars.items.get(i);
            assertTrue(bars.items.get(i - 1).date < bar.date && bar.lowPrice <= bar.closePrice && bar.closePrice <= bar.highPrice);
        }
        assertEquals(server.market().today(), bars.items.get(239).date);
    }

    @Test
    public void minuteTrendAndTheOptionChainWithItsPushes() throws Exception {
        ReceiveHandler hq = quotes();
        SymbolItem trend = new SymbolItem();
        trend.type = 1;
        trend.code = "510050";
        trend.shortValue = 0;
        QuoteRequests.sendRequest(hq, trend, 33);
        ResultContainer minutes = (ResultContainer) answer(33).obj;
        assertEquals(Market.PREROLL_MINUTES + 1, minutes.items.size());
        assertEquals("09:30", minutes.items.get(0).timeText);
        assertEquals("10:00", minutes.items.get(Market.PREROLL_MINUTES).timeText);

        StockInfo2 chain = new StockInfo2();
        chain.market = 18;
        chain.code = "510050";
        chain.contractDate = 20270624;
        QuoteRequests.sendPageRequest(hq, chain, Arrays.asList(5, 23), 27, true);
        SelectionState t = (SelectionState) answer(100, 27).obj;
        assertEquals(6, t.items.size());
        assertEquals(t.items.get(0).strikePrice, t.items.get(1).strikePrice);
        clock.addAndGet(60000);
        assertEquals(6, ((SelectionState) answer(101, 27).obj).items.size());
    }

    @Test
    public void newsTitlesOfACodeAndTheContentOfOne() throws Exception {
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.newsPort() + "|资讯服务器|1"), "addr_message");
        ReceiveHandler news = ConnectionManager.getInstance().getMessageClient();
        await(() -> ConnectionManager.getInstance().isConnected(3));
        news.setHandler(handler);
        NewsQuery query = new NewsQuery();
        query.market = 1;
        query.stockCode = "510050";
        query.pageSize = 10;
        QuoteRequests.queryNewsTitles(news, query);
        RecordTable titles = (RecordTable) answer(81).obj;
        assertEquals(2, titles.size());
        titles.getTailInt(1);
        QuoteRequests.queryNewsDetail(news, titles.getString(23));
        assertTrue(((RecordTable) answer(82).obj).getString(24).contains("合约单位"));
        query.stockCode = "600000";
        QuoteRequests.queryNewsTitles(news, query);
        assertEquals(TradeService.NO_RECORDS, answer(81).obj);
    }

    /** key exchange and login of the options client, as the login screens do them */
    private void optionsLogin(String account, String password) throws InterruptedException {
        app.initQqTradeNet(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"));
        await(() -> ConnectionManager.getInstance().isConnected(4));
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.loginTrade("20090514.01");
        answer(0);
        assertEquals(100, login(account, password).what);
        assertEquals(account, app.qqAccountInfo.basicInfo.accountId);
    }

    private Message login(String account, String password) throws InterruptedException {
        LoginRequest login = new LoginRequest();
        login.account = account;
        login.password = password;
        login.fundAccount = "9999";
        login.version = QuoteService.VERSION;
        app.mTradeqqNet.sendAccountRequest(login);
        return answer(1);
    }

    private OrderRequest order(String code, int side, int offset, int priceType, String price, int quantity) {
        OrderRequest o = new OrderRequest();
        o.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        o.password = app.qqAccountInfo.basicInfo.tradePassword;
        o.account = app.qqAccountInfo.shareholders.get(0).name;
        o.contractCode = code;
        o.market = 1;
        o.direction = side;
        o.offsetFlag = offset;
        o.priceType = priceType;
        o.price = price;
        o.quantity = quantity;
        return o;
    }

    @Test
    public void optionOrderShowsInOrdersAndPositionsAndCanBeCancelled() throws Exception {
        optionsLogin("100001", "111111");
        app.mTradeqqNet.sendOrderBean(order("10005001", 1, 1, 7, "0", 2));
        String orderNo = (String) answer(213).obj;

        QueryResultBean all = new QueryResultBean();
        all.fundAccount = "100001";
        all.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequestWithSub(all, 221);
        RecordTable orders = (RecordTable) answer(221).obj;
        assertEquals(orderNo, orders.getString(20));
        assertEquals("已成", orders.getString(42));

        FlagItem2 flag = new FlagItem2();
        flag.fundAccount = "100001";
        flag.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest218(flag);
        RecordTable positions = (RecordTable) answer(218).obj;
        boolean held = false;
        for (int i = 0; i < positions.size(); i++) {
            positions.getTailInt(i);
            held |= "10005001".equals(positions.getString(20)) && "2".equals(positions.getString(31));
        }
        assertTrue(held);

        app.mTradeqqNet.sendOrderBean(order("10005003", 1, 1, 1, "0.0001", 1));
        QueryResultBean cancel = new QueryResultBean();
        cancel.fundAccount = "100001";
        cancel.password = app.qqAccountInfo.basicInfo.tradePassword;
        cancel.code = (String) answer(213).obj;
        app.mTradeqqNet.sendRequestWithSub(cancel, 214);
        assertEquals(cancel.code, ((RecordTable) answer(214).obj).getString(20));
        app.mTradeqqNet.sendRequestWithSub(cancel, 214);
        assertEquals("该委托已成交或已撤销，不能撤单", answer(214).obj);
        app.mTradeqqNet.sendRequestWithSub(all, 222);
        assertEquals(TradeService.NO_RECORDS, answer(222).obj);
    }

    @Test
    public void wrongPasswordAndOrdersBeyondTheMoneyOrPositionOrOfUnknownContractsAreRefused() throws Exception {
        optionsLogin("100001", "111111");
        assertEquals("交易密码错误", login("100002", "111111").obj);
        assertEquals(100, login("100002", "222222").what);
        app.mTradeqqNet.sendOrderBean(order("10005001", 1, 1, 7, "0", 100));
        assertEquals("可用资金不足", answer(213).obj);
        app.mTradeqqNet.sendOrderBean(order("10009999", 1, 1, 7, "0", 1));
        assertEquals("合约代码不存在", answer(213).obj);
        app.mTradeqqNet.sendOrderBean(order("10005001", 2, 2, 7, "0", 1));
        assertEquals("可平仓数量不足", answer(213).obj);
    }

    @Test
    public void requestsMustNameTheLoggedInAccountAndNoOtherPassword() throws Exception {
        optionsLogin("100001", "111111");
        QueryResultBean query = new QueryResultBean();
        query.fundAccount = "100001";
        query.password = "000000";
        app.mTradeqqNet.sendRequestWithSub(query, 221);
        assertEquals("交易密码错误", answer(221).obj);
        query.fundAccount = "100002";
        query.password = "222222";
        app.mTradeqqNet.sendRequestWithSub(query, 221);
        assertEquals("资金账号与登录账号不符", answer(221).obj);
        query.fundAccount = "100001";
        query.password = "111111";
        app.mTradeqqNet.sendRequestWithSub(query, 221);
        assertEquals(TradeService.NO_RECORDS, answer(221).obj);
    }

    /** the risk screens send "question:option;" with options from 1, several joined by ',' */
    @Test
    public void riskQuestionnaireIsScoredFromTheScreensAnswersAndSetsTheRiskLevel() throws Exception {
        optionsLogin("100001", "111111");
        FieldSet6 paper = new FieldSet6();
        paper.code = "100001";
        paper.name = app.qqAccountInfo.basicInfo.tradePassword;
        paper.value = "1";
        paper.remark = "1:2;2:1,3;";
        app.mTradeqqNet.sendPlace(paper);
        assertEquals("请回答全部问题", answer(34).obj);
        paper.remark = "1:4;2:1,3;3:1;";
        app.mTradeqqNet.sendPlace(paper);
        assertEquals("C3", ((RecordTable2) answer(34).obj).getString(1862));
        login("100001", "111111");
        assertEquals("C3", app.qqAccountInfo.basicInfo.riskLevel);
    }

    /** at the close of the exercise date a short call in the money is assigned: its writer sells the shares */
    @Test
    public void shortCallInTheMoneyIsAssignedAtTheCloseOfTheExerciseDate() throws Exception {
        server.stop();
        clock.set(LocalDateTime.of(2027, 6, 24, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        server = StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                42, 500, clock::get);
        optionsLogin("100001", "111111");
        app.mTradeqqNet.sendOrderBean(order("10005001", 2, 1, 7, "0", 1));
        assertEquals(100, answer(213).what);
        clock.addAndGet(Market.SESSION_MINUTES * 60000L);
        QueryResultBean query = new QueryResultBean();
        query.fundAccount = "100001";
        query.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequestWithSub(query, 238);
        RecordTable assigned = (RecordTable) answer(238).obj;
        assertEquals("10005001", assigned.getString(21));
        assertEquals("10000", assigned.getString(26));
    }

    @Test
    public void bankTransferNeedsTheBankPasswordAndIsListed() throws Exception {
        optionsLogin("100001", "111111");
        BankTransferBean in = new BankTransferBean();
        in.fundAccount = "100001";
        in.token = app.qqAccountInfo.basicInfo.tradePassword;
        in.bankCode = "1";
        in.transferAmount = "1000";
        in.transferType = 1;
        in.inputPwd = "000000";
        app.mTradeqqNet.sendRequest43(in);
        assertEquals("银行密码错误", answer(43).obj);
        in.inputPwd = "123456";
        app.mTradeqqNet.sendRequest43(in);
        assertEquals("1000.00", ((RecordTable) answer(43).obj).getString(22));
        app.mTradeqqNet.sendRequest44(in);
        RecordTable records = (RecordTable) answer(44).obj;
        assertEquals(1, records.size());
        assertEquals("银行转证券", records.getString(23));
    }

    @Test
    public void exerciseTakesContractsThatItsCancelGivesBack() throws Exception {
        optionsLogin("100001", "111111");
        EntrustInfo max = new EntrustInfo();
        max.fundAccount = "100001";
        max.password = app.qqAccountInfo.basicInfo.tradePassword;
        max.code = "10005002";
        max.market = 1;
        max.side = 39;
        app.mTradeqqNet.sendRequest(16, 2, max);
        assertEquals(10, ((RangeItem) answer(2).obj).end);

        OrderRequest exercise = order("10005002", 39, 0, 0, "2.8", 4);
        app.mTradeqqNet.sendOrderBean(16, 3, exercise);
        String no = ((RecordTable2) answer(3).obj).getString(193);
        app.mTradeqqNet.sendRequest(16, 2, max);
        assertEquals(6, ((RangeItem) answer(2).obj).end);

        QueryResultBean cancel = new QueryResultBean();
        cancel.fundAccount = "100001";
        cancel.password = app.qqAccountInfo.basicInfo.tradePassword;
        cancel.code = no;
        app.mTradeqqNet.sendRequestWithId(cancel, 16, 4);
        assertEquals(no, ((RecordTable2) answer(4).obj).getString(193));
        app.mTradeqqNet.sendRequest(16, 2, max);
        assertEquals(10, ((RangeItem) answer(2).obj).end);
    }

    @Test
    public void lockedSharesCoverCallsAndStayLockedWhileUsed() throws Exception {
        optionsLogin("100001", "111111");
        TradeParamBean lock = new TradeParamBean();
        lock.fundAccount = "100001";
        lock.password = app.qqAccountInfo.basicInfo.tradePassword;
        lock.pageIndex = 1;
        lock.endDate = "510050";
        lock.pageSize = 43;
        lock.sortField = "20000";
        app.mTradeqqNet.sendRequest216(lock);
        assertEquals(100, answer(216).what);
        OrderRequest covered = order("10005003", 2, 1, 7, "0", 2);
        covered.extra1 = 1;
        app.mTradeqqNet.sendOrderBean(covered);
        assertEquals(100, answer(213).what);
        lock.pageSize = 44;
        lock.sortField = "10000";
        app.mTradeqqNet.sendRequest216(lock);
        assertEquals("可解锁数量不足", answer(216).obj);
        covered.quantity = 1;
        app.mTradeqqNet.sendOrderBean(covered);
        assertEquals("备兑锁定数量不足", answer(213).obj);
    }

    @Test
    public void stockClientLogsInBuysAndSeesTheTrade() throws Exception {
        app.initGpTradeNet(Arrays.asList("127.0.0.1:" + server.stocksPort() + "|股票交易服务器|1"));
        await(() -> ConnectionManager.getInstance().isConnected(5));
        app.mTradegpNet.setHandler(handler);
        app.mTradegpNet.connectTrade("20090514.01");
        answer(0);
        LoginRequest login = new LoginRequest();
        login.account = "200001";
        login.password = "111111";
        login.fundAccount = "9999";
        app.mTradegpNet.sendLoginRequest(login);
        assertEquals(100, answer(1).what);

        OrderRequest buy = new OrderRequest();
        buy.fundAccount = "200001";
        buy.password = app.gpAccountInfo.basicInfo.tradePassword;
        buy.account = app.gpAccountInfo.shareholders.get(0).name;
        buy.market = 1;
        buy.contractCode = "600000";
        buy.price = "0";
        buy.direction = 1;
        app.mTradegpNet.sendOrderInsert(buy, 1, "0");
        int max = (Integer) answer(26).obj;
        assertTrue(max > 0 && max % 100 == 0);
        buy.quantity = 100;
        app.mTradegpNet.sendOrderCancel(buy, 0, "1");
        assertTrue(((RecordTable) answer(27).obj).getString(19).startsWith("委托成功"));
        StockItem query = new StockItem();
        query.fundAccount = "200001";
        query.token = app.gpAccountInfo.basicInfo.tradePassword;
        app.mTradegpNet.sendStockCommand(query, 5);
        RecordTable trades = (RecordTable) answer(5).obj;
        assertEquals("600000", trades.getString(8));
        assertEquals("100", trades.getString(24));
    }

    /** the futures client posts its answers on the EventBus */
    public static final class FuturesEvents {
        final List<MessageEvent> events = Collections.synchronizedList(new ArrayList<MessageEvent>());

        @Subscribe
        public void onEvent(MessageEvent e) {
            events.add(e);
        }
    }

    /**
     * The link is opened and keyed as TradeLoginNet.connect does it, on this server's port, and with
     * the [180,0] sent once the link is up (connect sends it while SocketConnection's thread is still
     * connecting, and the request is dropped); login and positions go through the futures nets.
     */
    @Test
    public void futuresClientKeysTheLinkLogsInAndReadsPositions() throws Exception {
        FuturesEvents bus = new FuturesEvents();
        EventBus.getDefault().register(bus);
        try {
            app.initQhTradeNet(Arrays.asList("127.0.0.1:" + server.futuresPort() + "|期货交易服务器"));
            app.mTradeqhNet.startConnect();
            await(() -> app.mTradeqhNet.isConnected());
            PasswordEncryptor keys = PasswordEncryptor.getInstance();
            keys.init();
            RecordTable hello = new RecordTable();
            hello.putString(20, "127.0.0.1");
            hello.putString(21, keys.getPublicKey());
            keys.release();
            app.mTradeqhNet.sendRequest(180, 0, hello);
            await(() -> event(bus, 100, 0) != null);
            TradeLoginNet net = new TradeLoginNet();
            com.sellalia.futures.trade.request.LoginRequest login = new com.sellalia.futures.trade.request.LoginRequest();
            login.accountNo = "300001";
            login.password = "000000";
            net.login(login);
            await(() -> event(bus, 102, 2) != null);
            assertEquals("交易密码错误", event(bus, 102, 2).getObj());
            login.password = "111111";
            net.login(login);
            await(() -> event(bus, 100, 2) != null);
            new PositionNet().queryPositions(new BaseRequest());
            await(() -> event(bus, 100, 54) != null);
            assertEquals("IF2706", ((RecordTable) event(bus, 100, 54).getObj()).getString(20));
        } finally {
            EventBus.getDefault().unregister(bus);
        }
    }

    /** SocketConnection posts MessageEvent(2, code, main, child, result) */
    private static MessageEvent event(FuturesEvents bus, int code, int child) {
        synchronized (bus.events) {
            for (MessageEvent e : bus.events) {
                if (e.getArg1() == code && e.getArg3() == child) {
                    return e;
                }
            }
        }
        return null;
    }
}
