package com.sellalia.options.fragment;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.options.activity.ExerciseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 自动行权: a held contract picked from the list, the market's agreement signed where it is not yet,
 * and a setting submitted with the choices of trade.cfg, which the server takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoExerciseFragmentTest {
    private StandInSession session;
    private ActivityController<ExerciseActivity> controller;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.start();
        session.loginOptions("100001", "111111");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.stop();
    }

    @Test
    public void settingForAHeldContractIsTaken() {
        com.sellalia.options.activity.ExerciseActivityTest.buy(session, "10006002", 2);
        controller = Robolectric.buildActivity(ExerciseActivity.class).setup();
        ((RadioButton) controller.get().findViewById(R.id.rbtn_2)).setChecked(true);
        StandInSession.waitFor(() -> auto() != null && auto().getView() != null);
        AutoExerciseFragment auto = auto();
        View page = auto.getView();
        assertEquals("设置", ((TextView) page.findViewById(R.id.tv_operType)).getText().toString());
        AutoExercisePositionFragment held = (AutoExercisePositionFragment) auto.getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) held.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> rowOf(list, "300ETF购6月3900") != -1);
        list.getAdapter().getView(rowOf(list, "300ETF购6月3900"), null, list).findViewById(R.id.ll_main).performClick();
        // 上海's agreement is signed first where the server has none
        StandInSession.waitFor(() -> page.findViewById(R.id.ll_agree).getVisibility() == View.VISIBLE
                || page.findViewById(R.id.ll_main).getVisibility() == View.VISIBLE);
        if (page.findViewById(R.id.ll_agree).getVisibility() == View.VISIBLE) {
            page.findViewById(R.id.btn_agree).performClick();
            StandInSession.waitFor(() -> page.findViewById(R.id.ll_main).getVisibility() == View.VISIBLE);
        }

        ((EditText) page.findViewById(R.id.et_clValue)).setText("100");
        ((EditText) page.findViewById(R.id.et_num)).setText("2");
        page.findViewById(R.id.btn_submit).performClick();
        StandInSession.waitFor(() -> auto.getFragmentManager().findFragmentByTag("orderConfirmDialog") != null);
        android.app.Dialog confirm = ((DialogFragment) auto.getFragmentManager().findFragmentByTag("orderConfirmDialog")).getDialog();
        // the held call's type, named as trade.cfg [hylb] names it
        assertTrue(text(confirm.getWindow().getDecorView()), text(confirm.getWindow().getDecorView()).contains("|合约类别：认购|"));
        confirm.findViewById(R.id.btn_confirm).performClick();
        StandInSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    private AutoExerciseFragment auto() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AutoExerciseFragment) {
                return (AutoExerciseFragment) f;
            }
        }
        return null;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            s.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

}
