/*
 * Hosts three exercise fragments behind a radio-button tab bar and swaps them inside fl_content.
 * createFragments removes any fragments restored into that container and builds fresh instances in
 * tab order, then initLogic checks the first tab. onCheckedChanged maps the checked button to an
 * index, hides the visible fragment and adds or shows the chosen one, recording it in
 * currentIndex.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.options.fragment.AutoExerciseFragment;
import com.sellalia.options.fragment.ExerciseCancelFragment;
import com.sellalia.options.fragment.ExerciseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 行权管理界面
 */
public class ExerciseActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {
    private RadioGroup tabGroup;
    private TextView titleText;
    private List<BaseFragment> fragments;
    /**
     * -1 means no fragment is shown yet; otherwise it is the index in fragments of the visible
     * one.
     */
    private int currentIndex = -1;

    @Override
    public void processMessage(Message msg) {
    }

    @Override
    protected void initData(Bundle savedInstance) {
        setContentView(R.layout.ql_activity_exercise);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initView() {
        tabGroup = (RadioGroup) findViewById(R.id.rg_tab);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.xing_quan));

        // 券商代码为13时隐藏第二个标签页
        int qsdm = iniConfig.getInt("login", "qsdm", 0);
        if (qsdm == 13) {
            // Only the second button is hidden; it keeps index 1, so the mapping in
            // onCheckedChanged is unchanged.
            tabGroup.getChildAt(1).setVisibility(View.GONE);
        } else {
            tabGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initLogic() {
        // The list must exist before any checked change reaches onCheckedChanged, which indexes
        // into it.
        createFragments();
        // 显示到那个页面,这里先设为true
        View view_rbt = tabGroup.getChildAt(0);
        if (view_rbt instanceof RadioButton) {
            ((RadioButton) view_rbt).setChecked(true);
        }
    }

    @Override
    protected void initListeners() {
        tabGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = -2;
        if (checkedId == R.id.rbtn_1) {
            index = 0;
        } else if (checkedId == R.id.rbtn_2) {
            index = 1;
        } else if (checkedId == R.id.rbtn_3) {
            index = 2;
        }
        // Re-checking the visible tab does nothing. Example: the first check of rbtn_1 gives index
        // 0 with currentIndex -1, so nothing is hidden and fragment 0 is added and shown;
        // switching to rbtn_3 then hides 0 and adds 2. Fragments are hidden, not removed, so each
        // keeps its state between switches.
        if (currentIndex != index) {
            FragmentTransaction beginTransactions = getSupportFragmentManager().beginTransaction();
            if (currentIndex != -1) {
                beginTransactions.hide(fragments.get(currentIndex));
            }
            if (!fragments.get(index).isAdded()) {
                beginTransactions.add(R.id.fl_content, fragments.get(index));
            }
            beginTransactions.show(fragments.get(index)).commit();
            currentIndex = index;
        }
    }

    private void createFragments() {
        // 移除系统恢复的旧页面,避免与新建的页面重叠
        List<Fragment> restored = getSupportFragmentManager().getFragments();
        if (restored != null) {
            FragmentTransaction removeTransaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : restored) {
                // Only fragments placed in fl_content are removed; fragments in other containers
                // are left in place.
                if (fragment != null && fragment.getId() == R.id.fl_content) {
                    removeTransaction.remove(fragment);
                }
            }
            removeTransaction.commit();
        }
        fragments = new ArrayList<>();
        ExerciseFragment exerciseFragment = new ExerciseFragment();
        AutoExerciseFragment autoExerciseFragment = new AutoExerciseFragment();
        ExerciseCancelFragment exerciseCancelFragment = new ExerciseCancelFragment();
        // Insertion order fixes the tab mapping: indexes 0, 1 and 2 go with rbtn_1, rbtn_2 and
        // rbtn_3.
        fragments.add(exerciseFragment);
        fragments.add(autoExerciseFragment);
        fragments.add(exerciseCancelFragment);
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any click that arrives here closes the
        // screen.
        finish();
    }
}
