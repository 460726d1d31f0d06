package com.sellalia.options.activity;

import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.options.fragment.CombinationFragment;
import com.sellalia.options.fragment.SeparateFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * 组合保证金: a short call and a short put on one strike are offered as a short straddle (跨式空头),
 * declared ([16,112] for the most, [16,113]), listed on the split tab ([16,114]) and split again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupDepositActivityTest {
    private StandInSession session;

    @Before
    public void setUp() throws Exception {
        session = StandInSession.launched();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void shortStraddleIsDeclaredListedAndSplit() {
        GroupDepositActivity screen = AppStart.open(GroupDepositActivity.class);
        CombinationFragment declare = StandInSession.fragment(screen.getSupportFragmentManager(), CombinationFragment.class);
        ListView offered = declare.getView().findViewById(R.id.lv_group);
        StandInSession.waitFor(() -> offered.getAdapter() != null && offered.getAdapter().getCount() > 0);
        // A freshly built row is used for texts. Positions come from the laid-out child 0, because
        // a built row is not placed on screen.
        View row = offered.getAdapter().getView(0, null, offered);
        assertEquals("跨式空头", text(row, R.id.tv_celuename));
        assertEquals("50ETF购9月2800|义务方", text(row, R.id.top_tv_hymc) + "|" + text(row, R.id.top_tv_cclb));
        assertEquals("50ETF沽9月2800|义务方", text(row, R.id.bottom_tv_hymc) + "|" + text(row, R.id.bottom_tv_cclb));
        // each leg's 可用数量, and its 现价 under the header's
        assertEquals("2|2", text(row, R.id.top_tv_kysl) + "|" + text(row, R.id.bottom_tv_kysl));
        // The 现价 column must sit at the same x as the fifth header cell.
        assertEquals(x(((ViewGroup) declare.getView().findViewById(R.id.ll_title_group)).getChildAt(4)), x(offered.getChildAt(0).findViewById(R.id.top_tv_zxj)));
        row.findViewById(R.id.ll_main).performClick();
        // the most that can be declared: the two contracts held short
        DialogFragment form = StandInSession.dialog(declare.getFragmentManager(), "GroupDepositDialog");
        // Both legs are held 2 short, so at most 2 can be declared.
        assertEquals("2", ((TextView) form.getDialog().findViewById(R.id.tv_kbnum)).getText().toString());
        ((EditText) form.getDialog().findViewById(R.id.et_wtnum)).setText("1");
        // One of the two is declared, which leaves one combination to list and split.
        form.getDialog().findViewById(R.id.btn_confirm).performClick();

        screen.findViewById(R.id.rbtn_2).performClick();
        // The split tab's fragment and view exist only after the tab is selected.
        StandInSession.waitFor(() -> split(screen) != null && split(screen).getView() != null);
        SeparateFragment split = split(screen);
        ListView held = split.getView().findViewById(R.id.lv_query);
        StandInSession.waitFor(() -> held.getAdapter().getCount() == 1);
        View combo = held.getAdapter().getView(0, null, held);
        // The row's scrolling part must start where the header's does.
        assertEquals(x(split.getView().findViewById(R.id.lhsv)), x(held.getChildAt(0).findViewById(R.id.lhsv)));
        // Per the comment above: name, both legs, and the declared 1 per leg.
        assertEquals("跨式空头|50ETF购9月2800|50ETF沽9月2800|1|1|", StandInSession.text(combo.findViewById(R.id.ll_group)));
        combo.performClick();
        Dialog separate = StandInSession.dialog(split.getFragmentManager(), "SeparateDialog").getDialog();
        assertEquals("跨式空头", ((TextView) separate.findViewById(R.id.tv_clmc)).getText().toString());
        // 合约数量: the combination's two legs
        assertEquals("2", ((TextView) separate.findViewById(R.id.tv_hynum)).getText().toString());
        separate.findViewById(R.id.btn_confirm).performClick();
        // After the split, no combination is left.
        StandInSession.waitFor(() -> held.getAdapter().getCount() == 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only the horizontal screen position is returned, for comparing column alignment.
     */
    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    private static SeparateFragment split(GroupDepositActivity screen) {
        return StandInSession.fragment(screen.getSupportFragmentManager(), SeparateFragment.class);
    }
}
