package com.sellalia.options.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.OptionsStart;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.HeBinExerciseActivity;
import com.sellalia.options.activity.ModfiyPwdActivity;
import com.sellalia.options.activity.OptionsOpenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options trade home after a login from the launcher: the account's figures labelled from
 * [opt_首页], the expiry reminder for a held contract that expires in three days (the quote
 * server's [145,29] notices, kept at the start), the menu of [opt_期权首页菜单] (合并行权 is not
 * taken for 行权) and the 持仓 button. The servers are the test's own, with that contract.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeOptionsFragmentTest {
    /**
     * Three days from today, written as eight digits (year, month, day), as the data's option line
     * expects.
     */
    private static final String SOON = LocalDate.now().plusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE);
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppStart.servers();
        // an earlier start in this process, whose main screen is still open
        AppStart.main();
        AppStart.settle();
        // Each line goes in right after its section header. If the data lacked "[option]\n" or
        // "[position]\n", replace would change nothing and no reminder would show.
        server = OptionsStart.ownServer(data -> data
                .replace("[option]\n", "[option]\n18,10005099,50ETF购近月2800,510050,C,2.800," + SOON + ",10000\n")
                .replace("[position]\n", "[position]\n100001,10005099,2,0.0500,long,0\n"));
        OptionsStart.switchTo(server);
    }

    @After
    public void tearDown() throws Exception {
        OptionsStart.stopOwn(server);
    }

    @Test
    public void overviewReminderAndMenuLeadToTheirScreens() throws Exception {
        // a save worker as an earlier load of the main screen's menu left it
        NoticeManager.getInstance(null).startWorker();
        TradeActivity screen = OptionsStart.tradeScreen(server, "100001", "111111").get();
        View page = OptionsStart.home(screen);
        assertEquals("总资产", ((TextView) page.findViewById(R.id.tv_label)).getText().toString());
        // Non-digits are removed, so only the account number is compared.
        assertEquals("100001", ((TextView) page.findViewById(R.id.tv_account)).getText().toString().replaceAll("[^0-9]", ""));
        // the figures of the account's funds answer ([146,217], sent with the account)
        AppStart.idleUntil(() -> ((TextView) page.findViewById(R.id.tv_zzc)).getText().toString().matches("[0-9]+\\.[0-9]{2}"));
        AppStart.idleUntil(() -> reminder() != null);
        assertTrue(reminder(), reminder().contains("50ETF购近月2800(10005099)将于" + SOON + "到期"));
        // told once, though both starts' main screens handed in the notices
        assertEquals(reminder(), 2, reminder().split("10005099").length);

        // 14 menu entries. Any change to the menu changes this count.
        assertEquals(14, ((ViewGroup) page.findViewById(R.id.ll_content)).getChildCount());
        assertEquals(HeBinExerciseActivity.class.getName(), OptionsStart.openMenu(screen, "合并行权").getComponent().getClassName());
        assertEquals(ExerciseActivity.class.getName(), OptionsStart.openMenu(screen, "行权").getComponent().getClassName());
        Intent loginPassword = OptionsStart.openMenu(screen, "修改口令密码");
        assertEquals(ModfiyPwdActivity.class.getName(), loginPassword.getComponent().getClassName());
        // -1 as the default, so a missing extra fails the check.
        assertEquals(4, loginPassword.getIntExtra("pwd_type", -1));
        page.findViewById(R.id.tv_position).performClick();
        assertEquals(OptionsOpenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** the text of the reminder dialog on show, or null */
    private static String reminder() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = StandInSession.text(dialog.getWindow().getDecorView());
            // getShownDialogs keeps every dialog ever shown, so only one that is still showing
            // counts.
            if (dialog.isShowing() && text.contains("到期提醒")) {
                return text;
            }
        }
        return null;
    }
}
