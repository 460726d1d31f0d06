package com.sellalia.options.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Changing the options trade password: the screen's rules, then the change on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModfiyPwdActivityTest {
    private StandInSession session;
    private ActivityController<ModfiyPwdActivity> controller;
    private ModfiyPwdActivity activity;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100002", "222222");
        controller = Robolectric.buildActivity(ModfiyPwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ModfiyPwdActivity.class).putExtra("pwd_type", 1)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    private String submit(String old, String now, String confirm) {
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(old);
        ((EditText) activity.findViewById(R.id.et_newPwd)).setText(now);
        ((EditText) activity.findViewById(R.id.et_confirmPwd)).setText(confirm);
        ShadowToast.reset();
        activity.modfiyPwd(null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void entriesThatBreakTheRulesAreRefusedOnTheScreen() {
        assertEquals("请输入原密码", submit("", "333333", "333333"));
        assertEquals("原密码输入错误", submit("123456", "333333", "333333"));
        assertEquals("新密码与确认密码不一致,请重新输入", submit("222222", "333333", "444444"));
        assertEquals("新旧密码一致,请重新输入新交易密码", submit("222222", "222222", "222222"));
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginTakes() {
        submit("222222", "333333", "333333");
        StandInSession.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("333333", session.app.qqAccountInfo.basicInfo.tradePassword);
        assertEquals("", ((EditText) activity.findViewById(R.id.et_newPwd)).getText().toString());

        session.loginOptions("100002", "333333");
        assertEquals(Arrays.asList("logged in"), session.loginEvents);

        // back to the password the other tests log in with
        submit("333333", "222222", "222222");
        StandInSession.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }

}
