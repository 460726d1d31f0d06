/*
 * Presents fund-related links for stock or option accounts and opens different screens depending
 * on which activity hosts the fragment. A history query row is shown and made clickable only for
 * two broker ids.
 */
package com.sellalia.options.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.options.activity.MoneyDetailActivity;
import com.sellalia.options.activity.MoneyInfoActivity;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.options.activity.SearchTransferActivity;
import com.sellalia.stock.activity.StockHistoryQueryActivity;

/**
 * 期权资金查询Fragment
 */

public class MoneyInfoFragment extends Fragment implements View.OnClickListener {

    public static MoneyInfoFragment newInstance(int type) {
        MoneyInfoFragment fragment = new MoneyInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_info, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        view.findViewById(R.id.root_money_info).setOnClickListener(this);
        view.findViewById(R.id.root_operator_record).setOnClickListener(this);

        RelativeLayout rlHistoryQuery = (RelativeLayout) view.findViewById(R.id.rl_history_query);
        // For other broker ids the row keeps its layout visibility and gets no click listener, so
        // its branch in onClick cannot fire.
        if (QlMobileApp.getInstance().mConfigInfo.getBrokerId() == 13 || QlMobileApp.getInstance().mConfigInfo.getBrokerId() == 61) {
            rlHistoryQuery.setVisibility(View.VISIBLE);
            rlHistoryQuery.setOnClickListener(this);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.root_money_info) {
            // The option transfer screen opens the plain money info screen; any other host opens
            // the detail screen for stock funds.
            if (getActivity() instanceof QQTransferActivity) {
                Intent intent = new Intent(getActivity(), MoneyInfoActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), MoneyDetailActivity.class);
                intent.putExtra("query_type", "tra_资金信息详情");
                intent.putExtra("is_stock", true);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.root_operator_record) {
            Intent intent = new Intent(getActivity(), SearchTransferActivity.class);
            // The extra switches the transfer record search to option transfers; other hosts send
            // no type.
            if (getActivity() instanceof QQTransferActivity) {
                intent.putExtra("transfer_type", "transfer_type_qq");
            }
            startActivity(intent);
        }else if (v.getId() == R.id.rl_history_query) {
            Class cls = OptionsQueryManageActivity.class;
            // A stock transfer host opens the stock history query instead, with the same
            // query_type.
            if(getActivity() instanceof GPTransferActivity){
                cls = StockHistoryQueryActivity.class;
            }
            Intent intent = new Intent(getActivity(), cls);
            intent.putExtra("query_type", "opt_期权历史转账查询");
            startActivity(intent);
        }
    }
}
