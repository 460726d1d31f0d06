package com.sellalia.options.activity;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.fragment.ExerciseFragment;
import com.sellalia.options.fragment.ExercisePositionFragment;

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

/** The exercise screen: a held call picked from the holdings tab is exercised for the typed count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExerciseActivityTest {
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
    public void pickedHoldingIsExercised() {
        // This sets up the holding of 3 that the hint later reports as 可行权3张.
        session.order("10005011", 1, 3);
        int before = session.orders("100001").size();
        ExerciseActivity screen = AppStart.open(ExerciseActivity.class);
        ExerciseFragment exercise = StandInSession.fragment(screen.getSupportFragmentManager(), ExerciseFragment.class);
        // The holdings tab is the exercise fragment's first child.
        ExercisePositionFragment holdings = (ExercisePositionFragment) exercise.getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) holdings.getView().findViewById(R.id.lv_query);
        waitFor(() -> rowOf(list, "50ETF购9月2800") != -1);
        // The row is built from the adapter and tapped, so the pick does not depend on the list's
        // layout.
        list.getAdapter().getView(rowOf(list, "50ETF购9月2800"), null, list).findViewById(R.id.ll_main).performClick();
        View page = exercise.getView();
        assertEquals("50ETF购9月2800", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        // The hint shows the count available to exercise only after the pick's query answers.
        waitFor(() -> ((EditText) page.findViewById(R.id.et_num)).getHint().toString().equals("可行权3张"));

        ((EditText) page.findViewById(R.id.et_num)).setText("2");
        page.findViewById(R.id.btn_ok).performClick();
        String confirm = StandInSession.confirm(exercise.getFragmentManager());
        // the call's type and strike, from the holding and the contract
        assertTrue(confirm, confirm.contains("|行权类型：C|行权价格：2.8|"));

        waitFor(() -> session.orders("100001").size() == before + 1);
        String[] o = session.orders("100001").get(before).split(" ");
        // Fields 1, 7 and 8 are the contract, the count and the state. 2 of the 3 held go out.
        assertEquals("10005011 2 已报", o[1] + " " + o[7] + " " + o[8]);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Field 0 is the order number that the toast reports.
        assertEquals("委托成功！委托编号：" + o[0], ShadowToast.getTextOfLatestToast());
        // the holdings are asked for again (two seconds on) and show the one left to exercise
        waitFor(() -> "1".equals(((TextView) ((ViewGroup) list.getAdapter().getView(rowOf(list, "50ETF购9月2800"), null, list)
                .findViewById(R.id.ll_group)).getChildAt(0)).getText().toString()));
    }
}
