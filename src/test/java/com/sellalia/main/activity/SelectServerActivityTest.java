package com.sellalia.main.activity;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.connection.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** 服务器默认选择 then 当前连接服务器: the quote server picked by name is the one the quote link uses and shows. */
@RunWith(RobolectricTestRunner.class)
public class SelectServerActivityTest {
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void theChosenQuoteServerIsConnectedAndShown() {
        // an entry is "address|name|1"; the name is what the screen shows once the entry is picked
        String chosen = "127.0.0.1:" + session.server.quotesPort() + "|行情服务器|1";
        // the first entry's port 1 is a spare that nothing listens on; the chosen one is second
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:1|备用行情|1", chosen), "addr_hq");
        // the quote link is down, so the choice connects it (a link already on the chosen address stays)
        ConnectionManager.getInstance().closeClient(2);
        // closing is asynchronous, so the test waits until the link is really down
        StandInSession.waitFor(() -> !ConnectionManager.getInstance().isConnected(2));

        SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        TextView hq = select.findViewById(R.id.tv_hq_address);
        // with no saved choice the automatic option shows
        assertEquals("自动连接最快站点", hq.getText().toString());
        hq.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView servers = dialog.findViewById(R.id.lv_chose);
        // the automatic option plus the two saved addresses
        assertEquals(3, servers.getAdapter().getCount());
        // position 2 is the chosen address, after the automatic option (0) and the spare (1)
        servers.performItemClick(null, 2, 2);

        assertEquals("行情服务器", hq.getText().toString());
        assertEquals(chosen, session.app.spUtils.getString("select_addr_hq"));
        // the link reconnects asynchronously; it must be both up and on the chosen address
        StandInSession.waitFor(() -> ConnectionManager.getInstance().isConnected(2)
                && chosen.equals(session.app.mConnectAddress.address));

        ConnectServerActivity shown = Robolectric.buildActivity(ConnectServerActivity.class).setup().get();
        // the connection screen names the quote server the link is on
        assertEquals("行情:\n行情服务器", ((TextView) shown.findViewById(R.id.tv_hq)).getText().toString());
    }
}
