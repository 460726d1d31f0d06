package com.lz.zs.stub;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.login.LoginView;
import com.sellalia.login.QqLoginPresenter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in servers started in a Robolectric test's process on free ports, the app's saved
 * server lists pointed at them, and an account logged in through the app's own login code.
 */
public final class StandInSession {
    public final StandInServer server;
    public final QlMobileApp app;
    /** what the login screen was told by the last login: "error:..." or "logged in" */
    public final List<String> loginEvents = new ArrayList<>();

    private StandInSession(StandInServer server) {
        this.server = server;
        app = AppStart.app();
        AppStart.oneDispatcher();
        // Both flags start false, so the login waits below wait for a login made in this session.
        app.isTradeLogin = false;
        app.isGpLogin = false;
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.stocksPort() + "|股票交易服务器|1"), "addr_trade_gp");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        // Cleared so that no earlier selection remains.
        app.spUtils.putString("select_addr_trade_qq", "");
        app.spUtils.putString("select_addr_trade_gp", "");
        app.spUtils.putString("select_addr_hq", "");
    }

    /** The servers are the run's one set (StandInServers), so the app's quote link stays up. */
    public static StandInSession start() throws IOException {
        return new StandInSession(StandInServers.get());
    }

    /** A session with the options account 100001 logged in. */
    public static StandInSession options() throws IOException {
        StandInSession session = start();
        session.loginOptions("100001", "111111");
        return session;
    }

    /**
     * As options(), after the start (AppStart.launched), whose quote login the screens' lists quote
     * with. The risk tip the start turns on is turned off (RiskTipManagerTest's subject), and the
     * options server that the attestation's answer added is the stand-in's.
     */
    public static StandInSession launched() throws Exception {
        StandInSession session = start();
        StandInServer server = AppStart.launched();
        // Turned off before the login, which may show screens.
        session.app.IsShowRiskTip = false;
        session.app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        session.loginOptions("100001", "111111");
        return session;
    }

    /** A session with the stock account 200001 logged in. */
    public static StandInSession stock() throws IOException {
        StandInSession session = start();
        session.loginStock("200001", "111111");
        return session;
    }

    /**
     * Closes the screens AppStart.open opened and logs out, the trade links closed, so that no
     * reconnect or late answer outlives the test; then AppStart.stop.
     */
    public void stop() {
        // Screens close first, then both links, then AppStart.stop.
        AppStart.close();
        logout();
        logoutStock();
        AppStart.stop(server);
    }

    /** As the options logout does: the flag cleared and the link closed (TradeOptionsFragment). */
    private void logout() {
        app.isTradeLogin = false;
        QqReconnectTask.getInstance().stop();
        ConnectionManager.getInstance().closeClient(4);
        settle();
    }

    /** As the stock logout does (TradeStockFragment). */
    private void logoutStock() {
        app.isGpLogin = false;
        GpReconnectTask.getInstance().stop();
        ConnectionManager.getInstance().closeClient(5);
        settle();
    }

    /** lets a closed link report itself closed before the next one opens */
    private static void settle() {
        // 300 ms of wall time, with the main looper running throughout.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Logs the options account in as the login screen does, through QqLoginPresenter. */
    public void loginOptions(final String account, final String password) {
        // Closes any link from an earlier login and clears isTradeLogin, so the wait below needs
        // this login.
        logout();
        // Events from an earlier login must not end this one's wait.
        loginEvents.clear();
        final Context context = RuntimeEnvironment.getApplication();
        QqLoginPresenter presenter = new QqLoginPresenter(new LoginView() {
            @Override
            public void showError(String message) {
                loginEvents.add("error:" + message);
            }

            @Override
            public LoginRequest getLoginInfo() {
                LoginRequest request = new LoginRequest();
                request.account = account;
                request.password = password;
                return request;
            }

            @Override
            public QlMobileApp getApp() {
                return app;
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void showLoading() {
            }

            @Override
            public void hideLoading() {
            }

            @Override
            public void onLoginComplete() {
                // as the brokers' login screens do: the typed password is the one later requests send
                app.qqAccountInfo.basicInfo.tradePassword = password;
                app.isTradeLogin = true;
                loginEvents.add("logged in");
            }
        });
        // A login that only reports an error never sets isTradeLogin, so the wait ends in the
        // timeout assertion.
        presenter.start();
        // a first connect that failed is answered by the login the link sends again once connected
        waitFor(() -> app.isTradeLogin);
    }

    /**
     * Logs the stock account in as the brokers' stock login screens do: the [146,0] key exchange,
     * then [146,1] with account and password.
     */
    public void loginStock(final String account, final String password) {
        logoutStock();
        loginEvents.clear();
        app.initGpTradeNet(app.spUtils.getList("addr_trade_gp"));
        app.mTradegpNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 0 leads to sending the login request and arg1 1 to the logged-in state;
                // what 102 carries is recorded as an error.
                if (msg.what == 100 && msg.arg1 == 0) {
                    LoginRequest request = new LoginRequest();
                    request.account = account;
                    request.password = password;
                    request.version = "V5.2.0.217(20191223-1)";
                    request.fundAccount = app.yybCode;
                    app.mTradegpNet.sendLoginRequest(request);
                } else if (msg.what == 100 && msg.arg1 == 1) {
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.isGpLogin = true;
                    loginEvents.add("logged in");
                } else if (msg.what == 102) {
                    loginEvents.add("error:" + msg.obj);
                }
            }
        });
        // A link already up skips the default connect.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
        // Unlike loginOptions, any event ends this wait, an error included.
        waitFor(() -> !loginEvents.isEmpty());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        // The 10 s are wall time. Each pass moves the main looper 20 ms on its clock and sleeps 20
        // ms so other threads can deliver.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // Checked before idling, so a condition already true returns without running the
                // looper.
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The highest price the server takes for the contract today; a sell at it rests on the book. */
    public String limitUp(String code) {
        Market.Instrument ins = server.market().find(code);
        return ins.format(server.market().quote(ins).limitUp);
    }

    /** The texts that the dialog shown last holds, one after another. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "" when no dialog has been shown or the last one is hidden.
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : "";
    }

    /** The texts of the view and of those in it, each ended by '|'. */
    public static String text(View view) {
        if (view instanceof TextView) {
            // Button extends TextView, so button labels are included. A dialog with a title "A"
            // and a button "OK" gives "A|OK|".
            return ((TextView) view).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** The button of that label in the view, or null. */
    public static Button button(View view, String label) {
        // Searched depth first; the first match in child order wins.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        Button b = null;
        for (int i = 0; b == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b = button(((ViewGroup) view).getChildAt(i), label);
        }
        return b;
    }

    /** The row of the list whose name (tv_name) is that, or -1. */
    public static int rowOf(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row on each call. Every row must
            // hold a tv_name TextView.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the named row is highlighted, as the query lists mark the row tapped (bg_red behind its cells). */
    public static boolean highlighted(ListView list, String name) {
        // The name must be in the list, and the row's ll_group background must be a ColorDrawable.
        View row = list.getAdapter().getView(rowOf(list, name), null, list);
        return ((ColorDrawable) row.findViewById(R.id.ll_group).getBackground()).getColor() == row.getResources().getColor(R.color.bg_red);
    }

    /** The row of the order list (QueryRow items) that holds the order number, or -1. */
    public static int orderRow(ListView list, String number) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Every item must be a QueryRow.
            if (number.equals(((QueryRow) list.getAdapter().getItem(i)).entrustNo)) {
                return i;
            }
        }
        return -1;
    }

    /** The fragment of that type that the manager holds, or null. */
    public static <T extends Fragment> T fragment(FragmentManager screens, Class<T> type) {
        for (Fragment f : screens.getFragments()) {
            // Subclasses match too; the first match in the manager's order wins.
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The dialog of that tag, once the manager shows it. */
    public static DialogFragment dialog(FragmentManager screens, String tag) {
        // Waits at most 10 s, then fails the test.
        waitFor(() -> screens.findFragmentByTag(tag) != null);
        return (DialogFragment) screens.findFragmentByTag(tag);
    }

    /** Confirms the order confirm dialog (orderConfirmDialog) once it shows; returns its texts. */
    public static String confirm(FragmentManager screens) {
        Dialog dialog = dialog(screens, "orderConfirmDialog").getDialog();
        // The texts are read before the click, because confirming can dismiss the dialog.
        String text = text(dialog.getWindow().getDecorView());
        dialog.findViewById(R.id.btn_confirm).performClick();
        return text;
    }

    /**
     * Sends an order of 100001 (1 buy, 2 sell) to open the contract at its highest price today: a buy
     * fills at once, a sell rests on the book. Returns its number once the server has it so.
     */
    public String order(String code, int direction, int count) {
        // Counted before the send, so the new order is the one at index before.
        int before = orders("100001").size();
        OrderRequest order = new OrderRequest();
        order.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        order.password = app.qqAccountInfo.basicInfo.tradePassword;
        order.contractCode = code;
        order.market = 1;
        order.direction = direction;
        order.offsetFlag = 1;
        // At this price a buy fills at once and a sell rests on the book.
        order.price = limitUp(code);
        order.quantity = count;
        order.priceType = 1;
        app.mTradeqqNet.sendOrderBean(order);
        // The suffix is the count followed by the status of a filled buy or a resting sell.
        String status = " " + count + (direction == 1 ? " 已成" : " 已报");
        waitFor(() -> orders("100001").size() > before && orders("100001").get(before).endsWith(status));
        // The order number is the first field of the line that orders() builds.
        return orders("100001").get(before).split(" ")[0];
    }

    /** Sends a buy of 100 of the stock for 200001 at the price, as the stock order page does; returns its number. */
    public String buyStock(String code, String price) {
        int before = orders("200001").size();
        OrderRequest buy = new OrderRequest();
        buy.fundAccount = "200001";
        buy.account = "A200000001";
        buy.market = 1;
        buy.contractCode = code;
        buy.price = price;
        buy.quantity = 100;
        buy.direction = 1;
        app.mTradegpNet.sendOrderCancel(buy, 0, "0");
        // Waits only for the order to appear, whatever its status.
        waitFor(() -> orders("200001").size() > before);
        return orders("200001").get(before).split(" ")[0];
    }

    /** The account's last order on the server (as orders gives it), or "". */
    public String last(String account) {
        List<String> orders = orders(account);
        // "" when the account has no orders.
        return orders.isEmpty() ? "" : orders.get(orders.size() - 1);
    }

    /** The account's cash on the server. */
    public double cash(String account) {
        // Read under the broker's lock, the same one orders() takes.
        synchronized (server.broker()) {
            return server.broker().account(account).cash;
        }
    }

    /** The account's orders on the server: "number code side offset covered priceType price qty status". */
    public List<String> orders(String account) {
        List<String> list = new ArrayList<>();
        Broker.Account a = server.broker().account(account);
        synchronized (server.broker()) {
            for (Broker.Order o : a.orders) {
                // For example, with qty 100, the line ends in "100" followed by the status.
                list.add(o.no + " " + o.ins.code + " " + o.side + " " + o.offset + " " + o.covered + " " + o.priceType + " "
                        + o.price + " " + o.qty + " " + o.status);
            }
        }
        return list;
    }
}
