/*
 * Builds the "更多" menu screen. initViews binds the title, back label and list. initData reads the
 * menu labels from the trade config, shows them through a single-layout adapter and routes clicks
 * to other activities by label text. The adapter and the click listener share the same menuItems
 * list, so a row's position maps directly to its label.
 */
package com.sellalia.main.fragment;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.EducationActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.sellalia.main.activity.SettingActivity;
import com.sellalia.main.activity.ShareActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;

/**
 * 更多页面
 */

public class MoreFragment extends BaseFragment {

    private TextView titleView;  // 标题
    private TextView backView; // 返回
    private ListView listView; // 菜单列表项
    /**
     * Fetched lazily from app the first time the menu is loaded and reused afterwards.
     */
    private IniFile tradeConfig = null;

    private TypedListAdapter<String> menuAdapter = null;
    private ArrayList<String> menuItems; // 菜单列表项

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_more;
    }

    @Override
    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        listView = (ListView) rootView.findViewById(R.id.lv_more);

        initBackView();
    }

    // 是否显示返回
    private void initBackView() {
        // The back label is shown only in the open-SDK case, where it finishes the hosting
        // activity; otherwise it is hidden and has no listener.
        if(app.getIsOpenSdk()){
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }else{
            backView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        titleView.setText("更多");

        loadMenuItems();
        // Every row uses ql_item_setting; the name text gets the label and the stock-name view is
        // hidden.
        menuAdapter = new TypedListAdapter<String>(context, R.layout.ql_item_setting, menuItems) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, String s) {
                holder.setText(R.id.tv_name, s);
                holder.setVisible(R.id.tv_stockName, false);
            }
        };
        listView.setAdapter(menuAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels are matched by substring in this order, and the first match wins. For
                // example, a label containing both "重要通告" and "设置" opens ImportantNoticeActivity.
                // A label that matches none of the branches does nothing.
                String content = menuItems.get(position);
                if(content.contains("投资者教育")){
                    startActivity(new Intent(getActivity(), EducationActivity.class));
                }else if(content.contains("合约筛选")){
                    startActivity(new Intent(getActivity(), HybjActivity.class));
                }else if(content.contains("重要通告")){
                    startActivity(new Intent(getActivity(), ImportantNoticeActivity.class));
                }else if(content.contains("二维码分享")){
                    startActivity(new Intent(getActivity(), ShareActivity.class));
                }else if(content.contains("设置")){
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }else if(content.contains("波动指数")){
                    startActivity(new Intent(context, BDZSActivity.class));
                }
            }
        });
    }

    private void loadMenuItems() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        menuItems = new ArrayList<>();
        // The value is pipe-separated, and each entry is split on commas. For "a,投资者教育|b,设置" the
        // two entries "a,投资者教育" and "b,设置" each pass through QuoteUtils.getField with index 1 and
        // ','. An empty value still splits into one empty entry, so the list gets one row.
        String tempString = tradeConfig.getString("login", "更多菜单", "");
        String[] tempArray = tempString.split("\\|");
        if (tempArray.length > 0) {
            for (String item : tempArray) {
                menuItems.add(QuoteUtils.getField(item, 1, ','));
            }
        }
    }

    @Override
    public void processMessage(Message msg) {

    }

}
