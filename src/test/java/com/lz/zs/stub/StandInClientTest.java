package com.lz.zs.stub;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.FlagItem2;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryResultBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own quote and options-trade clients against the stand-in servers over loopback: the
 * address lists point at the servers' free ports, the requests go out through QuoteRequests and
 * TradeConnection, the answers come back through the client's dispatchers to a Handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInClientTest {
    private final AtomicLong clock = new AtomicLong(1_800_000_000_000L);
    private StandInServer server;
    private QlMobileApp app;
    private final List<Message> received = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.Ports.free(), StandInData.read(Paths.get(StandInData.DEFAULT_FILE)),
                42, 3000, clock::get);
        app = QlMobileApp.getInstance();
        app.init(RuntimeEnvironment.getApplication());
        app.initQlmobileCfg();
    }

    @After
    public void stop() {
        ConnectionManager.getInstance().closeClient(2);
        ConnectionManager.getInstance().closeClient(4);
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

    /** the next message of the answer [main,child] (what 100 or 102) */
    private Message answer(int child) throws InterruptedException {
        await(() -> find(child) != null);
        Message m = find(child);
        received.remove(m);
        return m;
    }

    private Message find(int child) {
        for (Message m : received) {
            if ((m.what == 100 || m.what == 102) && m.arg1 == child) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void quoteListAndKLineThroughTheQuoteClient() throws Exception {
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        ReceiveHandler hq = ConnectionManager.getInstance().getHqClient();
        await(() -> ConnectionManager.getInstance().isConnected(2));
        hq.setHandler(handler);

        List<StockInfo> codes = new ArrayList<StockInfo>();
        for (String code : new String[]{"510050", "10005002"}) {
            StockInfo s = new StockInfo();
            s.market = 18;
            s.code = code;
            codes.add(s);
        }
        QuoteRequests.sendCodeList(hq, codes, Arrays.asList(10, 12, 5, 1, 14, 15));
        @SuppressWarnings("unchecked")
        List<StockInfo> list = (List<StockInfo>) answer(36).obj;
        assertEquals(2, list.size());
        assertEquals("10005002", list.get(1).code);
        assertTrue(list.get(1).lastPrice > 0);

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
        KLineData last = bars.items.get(bars.items.size() - 1);
        assertEquals(server.market().today(), last.date);
    }

    @Test
    public void optionOrderShowsInOrdersAndPositionsAndCanBeCancelled() throws Exception {
        app.initQqTradeNet(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"));
        await(() -> ConnectionManager.getInstance().isConnected(4));
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.connect();
        answer(0);

        LoginRequest login = new LoginRequest();
        login.account = "100001";
        login.password = "111111";
        login.fundAccount = "9999";
        login.version = "V5.2.0.217(20191223-1)";
        app.mTradeqqNet.sendAccountRequest(login);
        assertEquals(100, answer(1).what);
        assertEquals("100001", app.qqAccountInfo.basicInfo.accountId);

        OrderRequest order = new OrderRequest();
        order.fundAccount = "100001";
        order.account = app.qqAccountInfo.shareholders.get(0).name;
        order.contractCode = "10005001";
        order.market = 1;
        order.direction = 1;
        order.offsetFlag = 1;
        order.priceType = 7;
        order.price = "0";
        order.quantity = 2;
        app.mTradeqqNet.sendOrderBean(order);
        String orderNo = (String) answer(213).obj;

        QueryResultBean all = new QueryResultBean();
        all.fundAccount = "100001";
        app.mTradeqqNet.sendRequestWithSub(all, 221);
        RecordTable orders = (RecordTable) answer(221).obj;
        assertEquals(orderNo, orders.getString(20));

        FlagItem2 flag = new FlagItem2();
        flag.fundAccount = "100001";
        app.mTradeqqNet.sendRequest218(flag);
        RecordTable positions = (RecordTable) answer(218).obj;
        boolean held = false;
        for (int i = 0; i < positions.size(); i++) {
            positions.getTailInt(i);
            held |= "10005001".equals(positions.getString(20)) && "2".equals(positions.getString(31));
        }
        assertTrue(held);

        order.contractCode = "10005003";
        order.priceType = 1;
        order.price = "0.0001";
        order.quantity = 1;
        app.mTradeqqNet.sendOrderBean(order);
        String resting = (String) answer(213).obj;
        QueryResultBean cancel = new QueryResultBean();
        cancel.fundAccount = "100001";
        cancel.code = resting;
        app.mTradeqqNet.sendRequestWithSub(cancel, 214);
        assertEquals(resting, ((RecordTable) answer(214).obj).getString(20));
        app.mTradeqqNet.sendRequestWithSub(all, 222);
        assertEquals(TradeService.NO_RECORDS, answer(222).obj);
    }
}
