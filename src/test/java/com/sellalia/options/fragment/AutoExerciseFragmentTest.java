package com.sellalia.options.fragment;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.activity.ExerciseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.lz.zs.stub.StandInSession.rowOf;
import static com.lz.zs.stub.StandInSession.waitFor;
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

    @Before
    public void setUp() throws Exception {
        session = StandInSession.options();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void settingForAHeldContractIsTaken() {
        session.order("10006002", 1, 2);
        ExerciseActivity screen = AppStart.open(ExerciseActivity.class);
        ((RadioButton) screen.findViewById(R.id.rbtn_2)).setChecked(true);
        waitFor(() -> auto(screen) != null && auto(screen).getView() != null);
        AutoExerciseFragment auto = auto(screen);
        View page = auto.getView();
        assertEquals("设置", ((TextView) page.findViewById(R.id.tv_operType)).getText().toString());
        AutoExercisePositionFragment held = (AutoExercisePositionFragment) auto.getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) held.getView().findViewById(R.id.lv_query);
        waitFor(() -> rowOf(list, "300ETF购6月3900") != -1);
        list.getAdapter().getView(rowOf(list, "300ETF购6月3900"), null, list).findViewById(R.id.ll_main).performClick();
        // 上海's agreement is signed first: the server has none
        waitFor(() -> page.findViewById(R.id.ll_agree).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.btn_agree).performClick();
        waitFor(() -> page.findViewById(R.id.ll_main).getVisibility() == View.VISIBLE);

        ((EditText) page.findViewById(R.id.et_clValue)).setText("100");
        ((EditText) page.findViewById(R.id.et_num)).setText("2");
        page.findViewById(R.id.btn_submit).performClick();
        String confirm = StandInSession.confirm(auto.getFragmentManager());
        // the held call's type, named as trade.cfg [hylb] names it
        assertTrue(confirm, confirm.contains("|合约类别：认购|"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    private static AutoExerciseFragment auto(ExerciseActivity screen) {
        return StandInSession.fragment(screen.getSupportFragmentManager(), AutoExerciseFragment.class);
    }
}
