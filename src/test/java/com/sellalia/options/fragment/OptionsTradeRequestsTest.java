package com.sellalia.options.fragment;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.ComboItem;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.feng.skin.manager.loader.SkinManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the options trade screens put in their requests, read from the tables that they hand to the
 * options trade client: the account and its password (the session token the login answered with)
 * and the fields that the request's packer reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsTradeRequestsTest {
    private QlMobileApp app;
    /** "main,child" and the table of every request the screens sent */
    private final List<String> requests = new ArrayList<>();
    private final List<Object> tables = new ArrayList<>();
    private TradeConnection link;

    @Before
    public void setUp() {
        app = QlMobileApp.getInstance();
        app.init(RuntimeEnvironment.getApplication());
        app.initQlmobileCfg();
        SkinManager.getInstance().init(RuntimeEnvironment.getApplication());
        SkinManager.getInstance().load();
        app.qqAccountInfo.basicInfo.accountId = "100001";
        app.qqAccountInfo.basicInfo.tradePassword = "T0KEN";
        app.qqAccountInfo.shareholders.clear();
        link = app.mTradeqqNet;
        app.mTradeqqNet = new TradeConnection(app) {
            @Override
            public int handleMdbf(int mainType, int childType, RecordTable body) {
                requests.add(mainType + "," + childType);
                tables.add(body);
                return 0;
            }

            @Override
            public int sendRequestWithId(int mainType, int childType, RecordTable2 body, int msgId) {
                return handlePacket(mainType, childType, body);
            }

            @Override
            public int handlePacket(int mainType, int childType, RecordTable2 body) {
                requests.add(mainType + "," + childType);
                tables.add(body);
                return 0;
            }
        };
    }

    @After
    public void tearDown() {
        app.mTradeqqNet = link;
    }

    private String field(int request, int key) {
        Object t = tables.get(request);
        if (t instanceof RecordTable) {
            ((RecordTable) t).seekFirst();
            return ((RecordTable) t).getString(key);
        }
        ((RecordTable2) t).first();
        return ((RecordTable2) t).getString(key);
    }

    @Test
    public void tradeHomeQueriesCarryTheAccountAndItsPassword() {
        TradeOptionsFragment home = new TradeOptionsFragment();
        home.app = app;
        home.queryBreachInfo();
        home.queryAccountInfo(false);
        home.queryStockPositions();

        assertEquals("[146,221, 146,217, 146,218]", requests.toString());
        for (int i = 0; i < requests.size(); i++) {
            assertEquals("100001", field(i, 1));
            assertEquals("T0KEN", field(i, 2));
        }
    }

    /** the screen shown in a plain host, with the account's two shareholders */
    private <T extends Fragment> T open(T screen) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        holder(1, "A100000001");
        holder(2, "0100000001");
        return screen;
    }

    @Test
    public void autoExerciseAgreementIsSignedForTheContractsMarket() {
        AutoExerciseFragment screen = open(new AutoExerciseFragment());
        QueryRow row = new QueryRow();
        row.market = 2;
        row.contractCode = "90000001";
        row.underlyingCode = "159919";
        screen.applyConfig(row);
        requests.clear();
        tables.clear();

        screen.onClick(screen.getView().findViewById(R.id.btn_agree));

        assertEquals("[146,22]", requests.toString());
        assertEquals("100001", field(0, 1));
        assertEquals("T0KEN", field(0, 2));
        assertEquals("2", field(0, 7));
        assertEquals("0100000001", field(0, 5));
    }

    @Test
    public void combinedExerciseChecksBothContractsWithTheirPairedCodes() {
        HeBinExerciseFragment screen = open(new HeBinExerciseFragment());
        QueryRow call = contract("10005001", "C");
        QueryRow put = contract("10005101", "P");
        screen.setPrimaryContract(call);
        requests.clear();
        tables.clear();

        screen.setPairedContract(put);

        assertEquals("[146,252, 16,2, 16,2]", requests.toString());
        String[] codes = {"10005001", "10005101"};
        for (int i = 1; i < 3; i++) {
            assertEquals("100001", field(i, 148));
            assertEquals("T0KEN", field(i, 2));
            assertEquals("A100000001", field(i, 190));
            assertEquals(codes[i - 1], field(i, 736));
            assertEquals("1", field(i, 22));
            assertEquals(codes[2 - i], field(i, 2093));
        }
    }

    private static QueryRow contract(String code, String type) {
        QueryRow row = new QueryRow();
        row.code = code;
        row.market = 1;
        row.holderAccount = "A100000001";
        row.optionType = type;
        row.price = "1";
        return row;
    }

    @Test
    public void combinationSplitSendsItsLegsAndQuantity() {
        SeparateFragment screen = open(new SeparateFragment());
        ComboItem held = new ComboItem();
        held.market = 1;
        held.strategyCode = "CNSJC";
        held.comboCode = "C0001";
        held.comboAmount = "3";
        held.unitMargin = "100";
        held.firstLegCode = "10005001";
        held.secondLegCode = "10005002";
        held.secondLegSide = 1;
        requests.clear();
        tables.clear();

        screen.showSeparateDialog(held);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SeparateDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.et_wtnum)).setText("2");
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();

        assertEquals("[16,113]", requests.toString());
        assertEquals("100001", field(0, 148));
        assertEquals("T0KEN", field(0, 2));
        assertEquals("A100000001", field(0, 190));
        assertEquals("CNSJC", field(0, 1767));
        assertEquals("10005001", field(0, 1769));
        assertEquals("10005002", field(0, 1771));
        assertEquals("1", field(0, 1700));
        assertEquals("2", field(0, 360));
    }

    private void holder(int market, String name) {
        AccountInfo.Shareholder holder = app.qqAccountInfo.new Shareholder();
        holder.id = market;
        holder.name = name;
        app.qqAccountInfo.shareholders.add(holder);
    }
}
