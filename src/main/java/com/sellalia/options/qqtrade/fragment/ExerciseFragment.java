/*
 * Hosts two child fragments and switches between them with a radio group, hiding one and showing
 * the other. On first visibility it sets the title, hides the tabs when the stored login qsdm
 * value is 13, builds the children and checks the first tab, whose change callback adds and shows
 * the first child.
 */
package com.sellalia.options.qqtrade.fragment;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.options.fragment.AutoExerciseFragment;

import java.util.ArrayList;
import java.util.List;

public class ExerciseFragment extends BaseLazyFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup rgTab;
    private TextView tvTitle;
    private List<BaseFragment> fragments = new ArrayList<>();

    private int currentIndex = -1;

    @Override
    public void initView() {
        rgTab = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        rgTab.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_exercise;
    }

    @Override
    public void onFirstUserVisible() {
        tvTitle.setText("行权");
        // With the tabs hidden, only the first child can be reached, because it is still checked
        // below.
        if (app.getMIniFile().getInt("login", "qsdm", 0) == 13) {
            rgTab.setVisibility(View.GONE);
        } else {
            rgTab.setVisibility(View.VISIBLE);
        }
        initFragments();
        // Checking the first button fires onCheckedChanged, which adds and shows child 0; no child
        // is shown before this.
        View view = rgTab.getChildAt(0);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    @Override
    public void onUserVisible() {

    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than rbtn_1 maps to child 1.
        int index = checkedId == R.id.rbtn_1 ? 0 : 1;
        if (currentIndex != index) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // currentIndex stays -1 until the first switch, when there is nothing to hide.
            if (currentIndex != -1)
                ft.hide(fragments.get(currentIndex));
            // Children are added once and afterwards only hidden and shown, so their state
            // survives tab switches.
            if (!fragments.get(index).isAdded()) {
                ft.add(R.id.fl_content, fragments.get(index));
            }
            ft.show(fragments.get(index)).commit();
            currentIndex = index;
        }
    }

    private void initFragments() {
        fragments.clear();
        com.sellalia.options.fragment.ExerciseFragment exerciseFragment = new com.sellalia.options.fragment.ExerciseFragment();
        AutoExerciseFragment autoExerciseFragment = new AutoExerciseFragment();
        fragments.add(exerciseFragment);
        fragments.add(autoExerciseFragment);
    }

    @Override
    public void onClick(View v) {
        // Only tv_back is registered with this listener, so any click here closes the host
        // activity.
        getActivity().finish();
    }
}
