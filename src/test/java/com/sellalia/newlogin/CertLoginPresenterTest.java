package com.sellalia.newlogin;


import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.RecordTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The attestation reply [144,6] as the bus delivers it to CertLoginPresenter: field 36 carries the
 * address groups, field 71 the passport.
 */
@RunWith(RobolectricTestRunner.class)
public class CertLoginPresenterTest {

    private static final String ADDRESSES = "type=1,addr1=127.0.0.1:17002|行情"
            + ";type=2,addr1=127.0.0.1:18004|民生证券|期权,addr2=127.0.0.1:18005|民生证券|股票,addr3=127.0.0.1:18014|民生证券"
            + ";type=3,addr1=127.0.0.1:17003|资讯"
            + ";type=6,addr1=127.0.0.1:17011|认证";

    private QlMobileApp app;
    private final List<String> calls = new ArrayList<>();
    private CertLoginPresenter presenter;

    @Before
    public void setUp() {
        app = QlMobileApp.getInstance();
        app.init(RuntimeEnvironment.getApplication());
        app.passport = "";
        presenter = new CertLoginPresenter(new CertLoginView() {
            @Override
            public void showCertError(String msg) {
                calls.add("error:" + msg);
            }

            @Override
            public void onCertLoginSuccess() {
                calls.add("success");
            }
        }, null);
    }

    @Test
    public void replyStoresAddressListsAndPassport() {
        RecordTable reply = new RecordTable();
        reply.putString(36, ADDRESSES);
        reply.putString(71, "PASS-71");

        presenter.onBusEvent(event(100, unpacked(reply)));

        assertEquals(Arrays.asList("success"), calls);
        assertEquals("PASS-71", app.passport);
        // 期权 entries go to the options list, 股票 entries to the stock list, the rest to both;
        // each list keeps qlmobile.cfg's own entry
        assertEquals(set("127.0.0.1:18004|民生证券|期权", "127.0.0.1:18014|民生证券", "127.0.0.1:17004|期权交易服务器|1"),
                new HashSet<>(app.spUtils.getList("addr_trade_qq")));
        assertEquals(set("127.0.0.1:18005|民生证券|股票", "127.0.0.1:18014|民生证券", "127.0.0.1:17005|股票交易服务器|1"),
                new HashSet<>(app.spUtils.getList("addr_trade_gp")));
        assertEquals("type=2,addr1=127.0.0.1:18004|民生证券|期权,addr2=127.0.0.1:18005|民生证券|股票,addr3=127.0.0.1:18014|民生证券",
                app.spUtils.getString("addr_list"));
        assertEquals(Arrays.asList("127.0.0.1:17003|资讯"), app.spUtils.getList("addr_message"));
        assertEquals(Arrays.asList("127.0.0.1:17011|认证"), app.spUtils.getList("addr_attestation"));
        // the quote list of the reply is merged with qlmobile.cfg [HqIp], whose entry of the same host wins
        assertEquals(Arrays.asList("127.0.0.1:17002|行情服务器|1"), app.spUtils.getList("addr_hq"));
    }

    @Test
    public void errorReplyAndLostLinkAreReportedAndLaterRepliesIgnoredAfterSuccess() {
        presenter.onBusEvent(event(102, "认证失败"));
        presenter.onBusEvent(new MessageEvent.Builder().setCategory(1).setCode(109).build());
        assertEquals(Arrays.asList("error:认证失败", "error:连接认证服务器失败"), calls);

        calls.clear();
        RecordTable reply = new RecordTable();
        reply.putString(36, ADDRESSES);
        reply.putString(71, "PASS-71");
        presenter.onBusEvent(event(100, unpacked(reply)));
        presenter.onBusEvent(new MessageEvent.Builder().setCategory(1).setCode(109).build());
        assertEquals(Arrays.asList("success"), calls);
        assertTrue(app.spUtils.getList("addr_trade_qq").size() > 0);
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    private static MessageEvent event(int code, Object obj) {
        return new MessageEvent.Builder().setCategory(1).setCode(code).setArg1(6).setArg2(144).setObj(obj).build();
    }

    private static RecordTable unpacked(RecordTable table) {
        byte[] buf = new byte[4096];
        int size = table.pack(buf, 0, buf.length);
        RecordTable reply = new RecordTable();
        reply.unpack(buf, 0, size);
        return reply;
    }
}
