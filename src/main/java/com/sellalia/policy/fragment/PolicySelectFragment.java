/*
 * Fragment screen that sets its title and decides whether a back control appears. When the app
 * runs in SDK mode, the back view is shown and tapping it finishes the host activity; otherwise
 * the view is hidden. initData writes to the title view looked up in initViews, so it depends on
 * initViews having run first.
 */
package com.sellalia.policy.fragment;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;

public class PolicySelectFragment extends BaseFragment {

    private TextView viewTitle;
    private TextView viewBack;

    @Override
    public void initViews() {
        viewTitle = (TextView) rootView.findViewById(R.id.tv_title);
        viewBack = (TextView) rootView.findViewById(R.id.tv_back);

        if(app.getIsOpenSdk()){
            // 以SDK方式接入时显示返回按钮
            viewBack.setVisibility(View.VISIBLE);
            viewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing the activity closes the whole host screen, not only this fragment.
                    getActivity().finish();
                }
            });
        }else {
            viewBack.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        viewTitle.setText("策略交易");
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_policy_select;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void processMessage(Message msg) {

    }
}
