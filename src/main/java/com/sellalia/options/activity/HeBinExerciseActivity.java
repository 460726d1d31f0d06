/*
 * Shows two tabs, each backed by a fragment that is hidden and shown rather than recreated.
 * initFragments fills the list, reusing fragments the FragmentManager already holds under tags "0"
 * and "1", which are the tags onCheckedChanged gives them when first added. initLogic then checks
 * the first tab, and the group's listener performs the switch.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.options.fragment.HeBinExerciseCancelFragment;
import com.sellalia.options.fragment.HeBinExerciseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并行权
 */
public class HeBinExerciseActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Index 0 holds the exercise fragment and index 1 the cancel fragment, matching both the
     * rbtn_1/rbtn_2 mapping and the tags used when adding them.
     */
    private List<BaseFragment> fragments;
    private RadioGroup tabGroup;
    private TextView titleView;
    private int checkedIndex = -1;

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_hebinexercise);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        tabGroup = findViewById(R.id.rg_tab);
        titleView = findViewById(R.id.tv_title);
        titleView.setText("合并行权");

        iniConfig.getInt("login", "qsdm", 0);
        tabGroup.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initLogic() {
        initFragments();
        View tabView = tabGroup.getChildAt(0);
        if (tabView instanceof RadioButton) {
            ((RadioButton) tabView).setChecked(true);
        }
    }

    @Override
    protected void initListeners() {
        tabGroup.setOnCheckedChangeListener(this);
        this.findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Example: the first check of rbtn_1, with checkedIndex -1, hides fragment 1 if it is
        // already added, adds fragment 0 under tag "0" if needed, shows it and sets checkedIndex
        // to 0.
        int index = -2;
        if (id == R.id.rbtn_1) {
            index = 0;
        } else if (id == R.id.rbtn_2) {
            index = 1;
        }
        if (checkedIndex == index) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // -1 means no tab has been shown yet, so only tabs restored by the system may need hiding.
        if (checkedIndex != -1) {
            ft.hide(fragments.get(checkedIndex));
        } else {
            for (int i = 0; i < fragments.size(); i++) {
                if (i != index && fragments.get(i).isAdded()) {
                    ft.hide(fragments.get(i));
                }
            }
        }
        if (!fragments.get(index).isAdded()) {
            // The tag is what initFragments looks up, so after the activity is recreated the same
            // instances are reused instead of being added to fl_content twice.
            ft.add(R.id.fl_content, fragments.get(index), String.valueOf(index));
        }
        ft.show(fragments.get(index)).commit();
        checkedIndex = index;
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        HeBinExerciseFragment mHeBingExerciseFragment =
                (HeBinExerciseFragment) getSupportFragmentManager().findFragmentByTag("0");
        if (mHeBingExerciseFragment == null) {
            mHeBingExerciseFragment = new HeBinExerciseFragment();
        }
        HeBinExerciseCancelFragment mHeBinExerciseCancelFragment =
                (HeBinExerciseCancelFragment) getSupportFragmentManager().findFragmentByTag("1");
        if (mHeBinExerciseCancelFragment == null) {
            mHeBinExerciseCancelFragment = new HeBinExerciseCancelFragment();
        }
        fragments.add(mHeBingExerciseFragment);
        fragments.add(mHeBinExerciseCancelFragment);
    }

    @Override
    public void onClick(View view) {
        // Only tv_back is registered with this listener, so a tap on it closes the activity.
        finish();
    }
}
