package com.sellalia.main._new.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.hq.fragment.QQBDFragment;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main.activity.ExplainActivity;
import com.sellalia.main.fragment.SettingFragment;
import com.sellalia.main.fragment.SyFragment;
import com.sellalia.main.fragment.TradeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen after the start: the bottom tabs of qlmobile.cfg [main], the underlyings tab
 * filled from the quote server, the trade tab asking for a login first and then showing the
 * account's figures, and the notice that the app runs on in the background once it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class QLMainActivityNewTest {
    private StandInServer server;
    private ActivityController<QLMainActivityNew> screen;
    private QLMainActivityNew main;

    @Before
    public void start() throws Exception {
        server = AppStart.servers();
        screen = Robolectric.buildActivity(QLMainActivityNew.class, AppStart.launch()).setup();
        main = screen.get();
    }

    @After
    public void stop() {
        AppStart.stop(server);
    }

    /**
     * Sets the tab, then drains the looper so its fragment transaction commits. Returns the first
     * added, unhidden fragment, or null if none.
     */
    private Fragment select(int tab) {
        main.setSelectedTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void tabsOpenTheirPagesAndTradeAsksForALogin() throws Exception {
        RadioGroup tabs = main.findViewById(R.id.rl_btm);
        assertEquals(5, tabs.getChildCount());
        RadioButton trade = (RadioButton) tabs.getChildAt(3);
        assertEquals("交易", trade.getText().toString());
        // the label fits under the icon
        assertTrue(trade.getHeight() - trade.getTotalPaddingTop() - trade.getTotalPaddingBottom() >= trade.getLayout().getHeight());
        assertTrue(select(0) instanceof SyFragment);
        // the home grid's two pages of eight
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_menu).findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(select(4) instanceof SettingFragment);

        // Without a login the trade tab starts the login screen and leaves the previous page
        // (settings) showing.
        select(3);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(QLLoginForAllActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(select(3) instanceof SettingFragment);

        // after its own login the tab shows the account's figures, and its refresh asks again
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Any further login screen is opened from the intent the tab started, so it receives the
        // same extras.
        AppStart.login(AppStart.open(QLLoginForAllActivity.class, login), "100001", "111111");
        AppStart.idleUntil(() -> select(3) instanceof TradeFragment);
        View tab = select(3).getView();
        TextView total = tab.findViewById(R.id.tv_zzc);
        AppStart.idleUntil(() -> total.getText().toString().matches("[0-9]+\\.[0-9]{2}"));
        // Blanked so that the refresh can be seen to fill it again.
        total.setText("");
        tab.findViewById(R.id.iv_refresh).performClick();
        AppStart.idleUntil(() -> total.getText().length() > 0);
        // Logging out makes the next select(3) ask for a login again.
        tab.findViewById(R.id.btn_unLogin).performClick();
        // the same after the stock login (股票交易登录, picked in the login screen's title)
        select(3);
        QLLoginForAllActivity stock = AppStart.open(QLLoginForAllActivity.class, shadowOf(main).getNextStartedActivity());
        stock.findViewById(R.id.tv_title).performClick();
        ((ViewGroup) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.login(stock, "200001", "111111");
        // tab is the view taken before the logout; its tv_kequ must exist and be filled.
        AppStart.idleUntil(() -> select(3) instanceof TradeFragment && tab.findViewById(R.id.tv_kequ) != null
                && ((TextView) tab.findViewById(R.id.tv_kequ)).getText().length() > 0);
        tab.findViewById(R.id.btn_stock_out).performClick();
    }

    @Test
    public void aTurnedScreenShowsOnlyItsTabsPage() {
        select(4);
        // turning the device makes the screen anew from its saved state
        screen.recreate();
        main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            shown += f.isAdded() && !f.isHidden() ? 1 : 0;
        }
        // If the restored fragments were shown next to freshly added ones, this count would exceed
        // 1.
        assertEquals(1, shown);
        assertTrue(select(4) instanceof SettingFragment);
    }

    @Test
    public void homeCarouselPageOpensItsExplanation() {
        ViewPager carousel = select(0).getView().findViewById(R.id.view_video).findViewById(R.id.viewPager);
        // The first carousel page.
        carousel.getChildAt(0).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ExplainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("T型报价使用说明", page.getStringExtra("title"));
        assertEquals("http://127.0.0.1:17080/explain_txbj.html", page.getStringExtra("url"));
    }

    @Test
    public void leavingTheAppPostsANoticeThatLeadsBack() throws Exception {
        // the app's process is named after its package, as on a device: in the foreground while a screen is open
        main.getApplicationInfo().processName = main.getPackageName();
        // the main screen stops twice (a screen opened over it, then another): each stop starts the running service
        screen.pause().stop().restart().resume().pause().stop();
        // The service is built from the intent the screen started, so it carries that intent's
        // extras.
        Robolectric.buildService(AppStatusService.class, shadowOf(main).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().endsWith("AppStatusService")).findFirst().get()).create()
                .startCommand(0, 1).startCommand(0, 2);
        // Toasts counted so far; only the ones after the app goes to the background are counted
        // below.
        int toasts = ShadowToast.shownToastCount();
        // then the user presses Home: no process of the app is in the foreground
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        // Turning the first process to CACHED is what the service's polling sees as leaving the
        // app.
        am.getRunningAppProcesses().get(0).importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.idleUntil(() -> shadowOf(notices).getNotification(0) != null);
        // Lets further polls run, so a repeated notice or toast would show up in the count.
        AppStart.settle();
        // one notice, not one every 50 ms
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        Notification notice = shadowOf(notices).getNotification(0);
        assertTrue(notice.extras.getString("android.text").endsWith(",已经运行到后台"));
        // The notice's PendingIntent must be immutable and lead back to the main screen.
        assertTrue(shadowOf(notice.contentIntent).isImmutable());
        assertEquals(QLMainActivityNew.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceRestartedWithoutItsExtrasStillPostsTheNotice() throws Exception {
        // the system restarts the service it killed: the start carries no className or pageName
        Robolectric.buildService(AppStatusService.class).create().startCommand(0, 1);
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.idleUntil(() -> shadowOf(notices).getNotification(0) != null);
        assertTrue(shadowOf(notices).getNotification(0).extras.getString("android.text").endsWith(",已经运行到后台"));
    }

    @Test
    public void underlyingsTabListsTheQuotesOfTheTMenu() throws Exception {
        // the main screen's start-up requests finish before the tab takes the quote link
        AppStart.settle();
        final Fragment page = select(2);
        assertTrue(page instanceof QQBDFragment);
        final ListView list = page.getView().findViewById(R.id.lv_qqbd);
        AppStart.idleUntil(() -> list.getAdapter().getCount() > 0);
        StockInfo first = (StockInfo) list.getAdapter().getItem(0);
        // The first quote must carry a price and a name.
        assertTrue(first.lastPrice > 0);
        assertTrue(first.name.length() > 0);
    }
}
