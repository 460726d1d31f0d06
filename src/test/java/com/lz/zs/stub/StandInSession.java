package com.lz.zs.stub;

import android.app.Application;
import android.content.Context;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.livedata.bus.ChannelRegistry;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.login.LoginView;
import com.sellalia.login.QqLoginPresenter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.feng.skin.manager.loader.SkinManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
        Application context = RuntimeEnvironment.getApplication();
        app = QlMobileApp.getInstance();
        app.init(context);
        app.initQlmobileCfg();
        SkinManager.getInstance().init(context);
        SkinManager.getInstance().load();
        // QqbApplication subscribes the dispatcher once a process; Robolectric keeps the bus from
        // test to test, so it starts empty here and gets exactly one dispatcher
        try {
            Field channels = ChannelRegistry.class.getDeclaredField("channels");
            channels.setAccessible(true);
            ((Map<?, ?>) channels.get(ChannelRegistry.get())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MessageDispatcher.init(context);
        app.isTradeLogin = false;
        app.isGpLogin = false;
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.stocksPort() + "|股票交易服务器|1"), "addr_trade_gp");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        app.spUtils.putString("select_addr_trade_qq", "");
        app.spUtils.putString("select_addr_trade_gp", "");
        app.spUtils.putString("select_addr_hq", "");
    }

    /** The servers are the run's one set (StandInServers), so the app's quote link stays up. */
    public static StandInSession start() throws IOException {
        return new StandInSession(StandInServers.get());
    }

    /** Logs out and closes the trade links, so that no reconnect or late answer outlives the test. */
    public void stop() {
        logout();
        logoutStock();
        // app.init may have made its CrashHandler the JVM's handler, which ends the run on a
        // later test's uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(null);
        // the notice service's save worker, which the service's delayed stop message would end
        NoticeManager.getInstance(app.getContext()).pauseWorker();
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
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Logs the options account in as the login screen does, through QqLoginPresenter. */
    public void loginOptions(final String account, final String password) {
        logout();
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
            public QlMobileApp onLoginSuccess() {
                return app;
            }

            @Override
            public Context showLoginProgress() {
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
        presenter.start();
        waitFor(() -> !loginEvents.isEmpty());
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
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
        waitFor(() -> !loginEvents.isEmpty());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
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
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The account's orders on the server: "number code side offset covered priceType price qty status". */
    public List<String> orders(String account) {
        List<String> list = new ArrayList<>();
        Broker.Account a = server.broker().account(account);
        synchronized (server.broker()) {
            for (Broker.Order o : a.orders) {
                list.add(o.no + " " + o.ins.code + " " + o.side + " " + o.offset + " " + o.covered + " " + o.priceType + " "
                        + o.price + " " + o.qty + " " + o.status);
            }
        }
        return list;
    }
}
