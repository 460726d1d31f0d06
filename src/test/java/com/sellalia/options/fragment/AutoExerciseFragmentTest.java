package com.sellalia.options.fragment;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.options.activity.ExerciseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.lz.zs.stub.StandInSession.highlighted;
import static com.lz.zs.stub.StandInSession.rowOf;
import static com.lz.zs.stub.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 自动行权: a held contract picked from the list, the market's agreement signed where it is not yet,
 * and a setting submitted with the choices of trade.cfg, which the server takes; a setting tapped
 * in 修改 shows its delete icon, which deletes that setting only. A picked row fills the form with its
 * name, held quantity, 设置方式 and 合约类别, and 修改 sends the setting's contract type.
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
        // The call 10006002 is held 2 and the put 1, the quantities the form must show.
        session.order("10006002", 1, 2);
        session.order("10006003", 1, 1);
        ExerciseActivity screen = AppStart.open(ExerciseActivity.class);
        ((RadioButton) screen.findViewById(R.id.rbtn_2)).setChecked(true);
        // The tab's fragment and its view come after the radio change, so they are awaited.
        waitFor(() -> auto(screen) != null && auto(screen).getView() != null);
        AutoExerciseFragment auto = auto(screen);
        View page = auto.getView();
        assertEquals("设置", ((TextView) page.findViewById(R.id.tv_operType)).getText().toString());
        // The position list is the first child fragment.
        AutoExercisePositionFragment held = (AutoExercisePositionFragment) auto.getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) held.getView().findViewById(R.id.lv_query);
        // Both rows must be bound before one is tapped.
        waitFor(() -> rowOf(list, CALL) != -1 && rowOf(list, PUT) != -1);
        row(list, CALL).findViewById(R.id.ll_main).performClick();
        // the tapped position is highlighted, no other; a position has no delete icon
        waitFor(() -> highlighted(list, CALL) && !highlighted(list, PUT));
        assertEquals(View.GONE, row(list, CALL).findViewById(R.id.rl_show).getVisibility());
        // 上海's agreement is signed first: the server has none
        waitFor(() -> page.findViewById(R.id.ll_agree).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.btn_agree).performClick();
        waitFor(() -> page.findViewById(R.id.ll_main).getVisibility() == View.VISIBLE);
        // the form shows the picked holding's name and held quantity
        assertEquals(CALL, text(page, R.id.tv_hyName));
        assertEquals("2", text(page, R.id.et_num));

        String confirm = submit(auto);
        // the held call's type, named as trade.cfg [hylb] names it
        assertTrue(confirm, confirm.contains("|合约类别：认购|"));
        assertTrue(confirm, confirm.contains("|合约代码：10006002(" + CALL + ")|"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // 2 s after each result the list comes again, its first row chosen; then the put is set too
        waitFor(() -> ((QueryRow) list.getAdapter().getItem(0)).selected);
        row(list, PUT).findViewById(R.id.ll_main).performClick();
        waitFor(() -> PUT.equals(text(page, R.id.tv_hyName)));
        assertEquals("1", text(page, R.id.et_num));
        // the put is set 按标的证券 (trade.cfg [szfs]'s second way)
        page.findViewById(R.id.ll_settingWay).performClick();
        // Child 2 of the popup's first child is 按标的证券, as asserted next.
        ViewGroup ways = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        ways.getChildAt(2).performClick();
        assertEquals("按标的证券", text(page, R.id.tv_settingWay));
        confirm = submit(auto);
        assertTrue(confirm, confirm.contains("|合约类别：认沽|"));
        waitFor(() -> ((QueryRow) list.getAdapter().getItem(0)).selected);

        // 删除 picked here is not kept when 修改 is opened, which shows its first operation again
        page.findViewById(R.id.ll_operType).performClick();
        ViewGroup opers = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // Child 2 here is 删除, as asserted next.
        opers.getChildAt(2).performClick();
        assertEquals("删除", text(page, R.id.tv_operType));
        // 修改: the tapped setting is highlighted and shows its delete icon, the other not
        ((RadioButton) ((ViewGroup) page.findViewById(R.id.rl_tab)).getChildAt(1)).setChecked(true);
        waitFor(() -> modify(auto) != null && modify(auto).getView() != null);
        AutoExerciseModifyFragment modify = modify(auto);
        ListView settings = (ListView) modify.getView().findViewById(R.id.lv_query);
        waitFor(() -> rowOf(settings, CALL) != -1 && rowOf(settings, PUT) != -1);
        row(settings, PUT).findViewById(R.id.ll_main).performClick();
        waitFor(() -> highlighted(settings, PUT) && !highlighted(settings, CALL));
        // the form shows the picked setting's name and its own 设置方式
        assertEquals(PUT, text(page, R.id.tv_hyName));
        assertEquals("按标的证券", text(page, R.id.tv_settingWay));
        assertEquals(View.VISIBLE, row(settings, PUT).findViewById(R.id.rl_show).getVisibility());
        assertEquals(View.GONE, row(settings, CALL).findViewById(R.id.rl_show).getVisibility());
        row(settings, PUT).findViewById(R.id.iv_right).performClick();
        // The delete's confirm is shown in the modify fragment's manager, not the form's.
        confirm = StandInSession.confirm(modify.getFragmentManager());
        assertTrue(confirm, confirm.contains("|操作类别：删除设置|"));
        // the delete names and sends the put's own 设置方式, not the first configured one
        assertTrue(confirm, confirm.contains("|设置方式：按标的证券|"));
        // the server's list comes again without the put; the call's setting stays
        waitFor(() -> rowOf(settings, PUT) == -1 && rowOf(settings, CALL) != -1);

        // the list's first setting, the call, comes to the form; 修改 sends it with its type
        assertEquals(CALL, text(page, R.id.tv_hyName));
        assertEquals("按合约代码", text(page, R.id.tv_settingWay));
        ((EditText) page.findViewById(R.id.et_clValue)).setText("150");
        ((EditText) page.findViewById(R.id.et_num)).setText("2");
        page.findViewById(R.id.btn_submit).performClick();
        confirm = StandInSession.confirm(auto.getFragmentManager());
        assertTrue(confirm, confirm.contains("|合约类别：认购|") && confirm.contains("|合约代码：10006002(" + CALL + ")|"));
        // the operation shown is the one confirmed
        assertTrue(confirm, confirm.contains("|操作类别：" + text(page, R.id.tv_operType) + "|"));
        // the server's list comes again with the new value and the type the request carried
        waitFor(() -> "150".equals(setting(settings, CALL).values.get(23)));
        // The reloaded call carries "C", the type the request sent.
        assertEquals("C", setting(settings, CALL).optionType);
    }

    /**
     * Compared in full with the rows' names, so they must match the server's names exactly.
     */
    private static final String CALL = "300ETF购6月3900", PUT = "300ETF沽6月3800";

    /** Enters a strategy value and count, submits and confirms; returns the confirm's texts. */
    private static String submit(AutoExerciseFragment auto) {
        ((EditText) auto.getView().findViewById(R.id.et_clValue)).setText("100");
        ((EditText) auto.getView().findViewById(R.id.et_num)).setText("2");
        auto.getView().findViewById(R.id.btn_submit).performClick();
        return StandInSession.confirm(auto.getFragmentManager());
    }

    /** The settings list's item of that name. */
    private static QueryRow setting(ListView list, String name) {
        // rowOf gives -1 when the name is missing, and getItem(-1) fails, so this is only called
        // once the row is there.
        return (QueryRow) list.getAdapter().getItem(rowOf(list, name));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The list's row of that name, as the list binds it. */
    private static View row(ListView list, String name) {
        return list.getAdapter().getView(rowOf(list, name), null, list);
    }

    private static AutoExerciseFragment auto(ExerciseActivity screen) {
        return StandInSession.fragment(screen.getSupportFragmentManager(), AutoExerciseFragment.class);
    }

    private static AutoExerciseModifyFragment modify(AutoExerciseFragment auto) {
        return StandInSession.fragment(auto.getChildFragmentManager(), AutoExerciseModifyFragment.class);
    }
}
