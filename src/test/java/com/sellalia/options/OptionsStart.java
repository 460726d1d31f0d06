package com.sellalia.options;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInServers;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.service.FengXianService;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.fragment.TradeOptionsFragment;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the options tests: the way from the launcher to the options trade screen as the user goes it
 * (home grid 期权交易, LoginForQQActivity, MinShengLoginForQQActivity, account and password typed,
 * 登录 tapped), and out again.
 */
public final class OptionsStart {

    /** the main screen and the trade screen of the test's start, ended by stop */
    private static ActivityController<QLMainActivityNew> main;
    /**
     * These fields are static, so only one start can be live at a time. stop() ends both and sets
     * them back to null.
     */
    private static ActivityController<TradeActivity> trade;

    private OptionsStart() {
    }

    /**
     * Launches against the server (AppStart.servers() or one of the test's own) and opens the login
     * screen from the home grid. The options address is the server's alone: the brokers' list also
     * names the fixed port, which no test server listens on.
     */
    private static MinShengLoginForQQActivity loginScreen(StandInServer server) throws Exception {
        // The attestation address is written before the launch so the start connects to this
        // server.
        QlMobileApp app = QlMobileApp.getInstance();
        // the quote link outlives the screens of earlier tests, whose handler may still take its answers
        if (app.mHqNet != null) {
            app.mHqNet.setHandler(null);
        }
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.attestationPort() + "|认证服务器|1"), "addr_attestation");
        main = Robolectric.buildActivity(QLMainActivityNew.class, AppStart.launch()).setup();
        // the risk service the start asks for ([HaveRiskTip]), which Robolectric only records: its
        // first start seeds the risk tips not yet shown
        Robolectric.buildService(FengXianService.class).create();
        // It is written after the launch and before the login screens are built. That way the
        // login sees only this server's options address.
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.optionsPort() + "|期权交易服务器|1"), "addr_trade_qq");
        main.get().setSelectedTab(0);
        // The tab switch is left to finish before the home grid entry is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        LoginForQQActivity chooser = Robolectric.buildActivity(LoginForQQActivity.class,
                AppStart.tapHomeEntry(main.get(), "期权交易")).setup().get();
        MinShengLoginForQQActivity login = Robolectric.buildActivity(MinShengLoginForQQActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        // the phone-state permission the login asks for, granted as by the user
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return login;
    }

    /**
     * Logs in from the launcher and returns the trade screen the login opens. A test pauses it
     * before it opens a screen over it, as the system does.
     */
    public static ActivityController<TradeActivity> tradeScreen(StandInServer server, String account, String password) throws Exception {
        MinShengLoginForQQActivity login = AppStart.login(loginScreen(server), account, password);
        // The login screen finishes once it has opened the trade screen. The intent it started is
        // read only after that.
        AppStart.idleUntil(login::isFinishing);
        Intent trade = shadowOf(login).getNextStartedActivity();
        OptionsStart.trade = Robolectric.buildActivity(TradeActivity.class, trade).setup();
        return OptionsStart.trade;
    }

    /** A server of the test's own on free ports, from the data file as edit leaves it; the clock stands still. */
    public static StandInServer ownServer(UnaryOperator<String> edit) throws Exception {
        // The path is relative to the working directory the tests run in.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/standin-data.txt")), StandardCharsets.UTF_8);
        // the stand-in's data reader is package-private
        Class<?> type = Class.forName("com.lz.zs.stub.StandInData");
        Method read = type.getDeclaredMethod("read", Reader.class);
        read.setAccessible(true);
        // The time is taken once, and the clock the server gets always returns it.
        final long now = System.currentTimeMillis();
        // start takes the package-private data type as a parameter, so it is also reached by
        // reflection.
        return (StandInServer) StandInServer.class.getMethod("start", StandInServer.Ports.class, type, long.class, int.class, LongSupplier.class)
                .invoke(null, StandInServer.Ports.free(), read.invoke(null, new StringReader(edit.apply(data))), 42L, 3000, (LongSupplier) () -> now);
    }

    /** The trade screen's home page (TradeOptionsFragment's view), once the account's figures are in. */
    public static View home(final TradeActivity screen) throws Exception {
        // The figures count as in only when the total reads as digits with two decimals, such as
        // "1000.00". Empty text or "1000" does not match.
        AppStart.idleUntil(() -> homeView(screen) != null
                && ((TextView) homeView(screen).findViewById(R.id.tv_zzc)).getText().toString().matches("[0-9]+\\.[0-9]{2}"));
        return homeView(screen);
    }

    /** Taps the home page's menu entry of that name; returns the intent it starts. */
    public static Intent openMenu(TradeActivity screen, String name) throws Exception {
        // Entries are matched by their exact shown name; the first match is tapped.
        ViewGroup menu = (ViewGroup) home(screen).findViewById(R.id.ll_content);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.tv_name)).getText().toString())) {
                item.findViewById(R.id.rl_item).performClick();
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // A missing entry fails the test here rather than returning no intent.
        throw new AssertionError("no menu entry " + name);
    }

    /**
     * This returns null until the trade fragment, its view and the options home page all exist.
     * Callers poll it.
     */
    private static View homeView(TradeActivity screen) {
        if (screen.tradeFragment == null || screen.tradeFragment.getView() == null) {
            return null;
        }
        Fragment home = StandInSession.fragment(screen.tradeFragment.getChildFragmentManager(), TradeOptionsFragment.class);
        return home == null ? null : home.getView();
    }

    /**
     * Points the app's attestation, quote and news links at the server: its addresses saved and the
     * links open from an earlier test closed, so that they connect again there. For a test with a
     * server of its own, before the launch and, back to the shared one, before that server stops.
     */
    public static void switchTo(StandInServer server) {
        QlMobileApp app = QlMobileApp.getInstance();
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.attestationPort() + "|认证服务器|1"), "addr_attestation");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.quotesPort() + "|行情服务器|1"), "addr_hq");
        app.spUtils.putList(Arrays.asList("127.0.0.1:" + server.newsPort() + "|资讯服务器|1"), "addr_message");
        // The links are closed after the new addresses are saved, so they connect again using
        // those addresses.
        for (int type = 1; type <= 3; type++) {
            ConnectionManager.getInstance().closeClient(type);
        }
    }

    /**
     * After a test on a server of its own: logged out, the links back on the shared servers and up
     * again (so that their reconnect is this test's), then that server stops.
     */
    public static void stopOwn(StandInServer own) throws Exception {
        // Logging out happens first, while the links still point at this test's server.
        stop(own);
        switchTo(StandInServers.get());
        // The next step waits for the link to come up on the shared server, so this test's
        // reconnect does not fall into the next one.
        AppStart.idleUntil(() -> ConnectionManager.getInstance().isConnected(2));
        shadowOf(Looper.getMainLooper()).idle();
        // This server stops only after nothing is connected to it any more.
        own.stop();
    }

    /**
     * Logs out as the user does (注销 on the trade home: the link closed, the home's once-a-login
     * reminders armed again) and ends the start's screens; then AppStart.stop.
     */
    public static void stop(StandInServer server) throws Exception {
        // The logout is tapped only if the trade home page exists; a test that never logged in
        // skips it.
        if (trade != null && homeView(trade.get()) != null) {
            homeView(trade.get()).findViewById(R.id.btn_unLogin).performClick();
        }
        // paused first (again, for one a test paused): the trade home's refresh timer ends there
        for (ActivityController<?> screen : Arrays.asList(trade, main)) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
        // Both fields are cleared so the next start, and a second stop, see no screens.
        trade = null;
        main = null;
        QlMobileApp.getInstance().isTradeLogin = false;
        // the start's risk-tip flag, which the app object keeps for the next test (its risk
        // service not running there)
        QlMobileApp.getInstance().IsShowRiskTip = false;
        QqReconnectTask.getInstance().stop();
        ConnectionManager.getInstance().closeClient(4);
        AppStart.stop(server);
    }
}
