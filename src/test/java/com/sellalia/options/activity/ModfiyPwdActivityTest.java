package com.sellalia.options.activity;

import android.content.Intent;
import android.widget.EditText;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.OptionsStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * Changing the options trade password from the trade home's menu (修改交易密码), logged in from the
 * launcher: the screen's rules, then the change on the server; then the 口令 (修改口令密码) alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ModfiyPwdActivityTest {
    private StandInServer server;
    private ModfiyPwdActivity activity;
    private ActivityController<TradeActivity> trade;

    @Before
    public void setUp() throws Exception {
        server = AppStart.servers();
        trade = OptionsStart.tradeScreen(server, "100002", "222222");
        Intent change = OptionsStart.openMenu(trade.get(), "修改交易密码");
        // The trade home is paused before the change screen opens over it.
        trade.pause();
        activity = AppStart.open(ModfiyPwdActivity.class, change);
    }

    @After
    public void tearDown() throws Exception {
        OptionsStart.stop(server);
    }

    private String submit(String old, String now, String confirm) {
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(old);
        ((EditText) activity.findViewById(R.id.et_newPwd)).setText(now);
        ((EditText) activity.findViewById(R.id.et_confirmPwd)).setText(confirm);
        // Reset so a toast from an earlier submit is not returned; null then means the screen
        // raised no toast of its own.
        ShadowToast.reset();
        // Called as the button's handler; the view argument goes as null.
        activity.modfiyPwd(null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void entriesThatBreakTheRulesAreRefusedOnTheScreen() {
        assertEquals("请输入原密码", submit("", "333333", "333333"));
        // Refused at once with a toast, so the old password is checked against the login's 222222.
        assertEquals("原密码输入错误", submit("123456", "333333", "333333"));
        assertEquals("新密码与确认密码不一致,请重新输入", submit("222222", "333333", "444444"));
        assertEquals("新旧密码一致,请重新输入新交易密码", submit("222222", "222222", "222222"));
    }

    @Test
    public void rightOldPasswordIsTakenByTheServer() throws Exception {
        // also after a relogin: the server drops the link and the app logs in again from the saved login
        int logins = server.optionsCount("146,1");
        server.dropOptionsLinks();
        // Waits for a new 146,1 login and for the reconnect task to finish, so the change goes
        // over the new link.
        AppStart.idleUntil(() -> server.optionsCount("146,1") > logins && !QqReconnectTask.getInstance().running);
        assertEquals(null, submit("222222", "333333", "333333"));
        AppStart.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("333333", QlMobileApp.getInstance().qqAccountInfo.basicInfo.tradePassword);
        // The new password field is emptied after a success.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_newPwd)).getText().toString());

        // back to the password the other tests log in with, the server taking the new one as the old
        submit("333333", "222222", "222222");
        AppStart.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

        // 修改口令密码 changes the 口令 alone: the trade password the requests send still stands
        activity = AppStart.open(ModfiyPwdActivity.class, OptionsStart.openMenu(trade.get(), "修改口令密码"));
        // The 口令 is changed and then set back, so later logins still use 222222.
        submit("222222", "333333", "333333");
        AppStart.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        submit("333333", "222222", "222222");
        AppStart.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void spaceAfterTheNewPasswordIsNotKept() throws Exception {
        // the server takes the new password without the space, and so does the app's copy
        assertEquals(null, submit("222222", "333333 ", "333333 "));
        AppStart.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("333333", QlMobileApp.getInstance().qqAccountInfo.basicInfo.tradePassword);

        // back to the password the other tests log in with
        assertEquals(null, submit("333333", "222222", "222222"));
        AppStart.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
