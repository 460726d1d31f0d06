/*
 * Builds the system settings list. Its first row is a section title, and the remaining rows come
 * from the trade config, each opening a settings, info or agreement screen that is chosen by the
 * row text. initViews binds the views and decides whether to show the back label. initData loads
 * the rows, then installs a two-type adapter and the click listener. Both the adapter and the
 * listener read settingItems, so list positions index it directly. Agreement rows open
 * YinsilActivity, in web mode only when app.getQSIDFromMIniFile() returns 61.
 */
package com.sellalia.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.MultiItemTypeSupport;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.hq.activity.HybjFiledManageActivity;
import com.sellalia.hq.activity.TxbjFiledManageActivity;
import com.sellalia.main.activity.AboutUsActivity;
import com.sellalia.main.activity.ConnectServerActivity;
import com.sellalia.main.activity.QLDisclaimerActivity;
import com.sellalia.main.activity.SelectServerActivity;
import com.sellalia.main.activity.SkinChangActivity;
import com.sellalia.main.activity.YinsilActivity;
import com.sellalia.utils.IniFile;

import java.util.ArrayList;

/**
 * 设置页面
 */

public class SettingFragment extends BaseFragment {

    private TextView titleView; // 标题
    private ListView listView; // 设置列表项
    private ArrayList<SettingItem> settingItems;
    private IniFile tradeConfig = null;
    private TypedListAdapter<SettingItem> settingAdapter = null;

    /**
     * Arguments are required: initViews calls getArguments().getBoolean without a null check, so a
     * fragment created without a bundle fails there.
     */
    public static SettingFragment newInstance(Bundle args) {
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_setting;
    }

    @Override
    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        TextView backView = (TextView) rootView.findViewById(R.id.tv_back);

        // The back label is shown when either the caller asked for it through "isshowback" or the
        // app is in open-SDK mode; tapping it finishes the hosting activity.
        if(getArguments().getBoolean("isshowback", false) || app.getIsOpenSdk()){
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
        listView = (ListView) rootView.findViewById(R.id.lv_setting);
    }

    @Override
    public void initData() {
        titleView.setText("系统设置");

        loadSettingItems();
        initAdapter();
    }

    private void loadSettingItems() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        settingItems = new ArrayList<>();
        // Row 0 is always the title row, with the "设置类型" value as its label and empty content.
        String title = tradeConfig.getString("login", "设置类型", "");
        settingItems.add(new SettingItem(true, title, ""));
        // Each pipe-separated entry of "行情明细" becomes one plain row. For example, "关于我们|免责声明"
        // gives three rows in total, counting the title row. An empty value still adds one row
        // with empty content.
        String[] tempArray = tradeConfig.getString("login", "行情明细", "").split("\\|");
        if (tempArray.length > 0) {
            for (String item : tempArray) {
                settingItems.add(new SettingItem(false, "", item));
            }
        }
    }

    private void initAdapter() {
        // Title rows use ql_item_setting_title with view type 1; all other rows use
        // ql_item_setting with view type 2. The adapter is told there are 2 types.
        MultiItemTypeSupport<SettingItem> multiItemTypeSupport = new MultiItemTypeSupport<SettingItem>() {
            @Override
            public int getLayoutId(int position, SettingItem o) {
                return o.isTitle ? R.layout.ql_item_setting_title : R.layout.ql_item_setting;
            }
            @Override
            public int getItemViewType(int position, SettingItem o) {
                return o.isTitle ? 1 : 2;
            }
            @Override
            public int getTypeCount() {
                return 2;
            }
        };
        settingAdapter = new TypedListAdapter<SettingItem>(context, settingItems, multiItemTypeSupport) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, SettingItem settingItem) {
                // Binding goes by the layout the holder was built from: title rows show label,
                // plain rows show content.
                if (holder.layoutId == R.layout.ql_item_setting_title) {
                    holder.setText(R.id.tv_label, settingItem.label);
                }else if(holder.layoutId == R.layout.ql_item_setting){
                    holder.setText(R.id.tv_name, settingItem.content);
                }
            }
        };
        listView.setAdapter(settingAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row texts are matched by substring in this order, and the first match wins. Position
            // 0 is the title row with empty content, so it matches no branch and tapping it does
            // nothing.
            String content = settingItems.get(position).content;
            if (content.contains("T型报价字段管理")) {
                startActivity(new Intent(getActivity(), TxbjFiledManageActivity.class));
            } else if (content.contains("合约报价字段管理")) {
                startActivity(new Intent(getActivity(), HybjFiledManageActivity.class));
            } else if (content.contains("关于我们")) {
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
            } else if (content.contains("免责声明")) {
                startActivity(new Intent(getActivity(), QLDisclaimerActivity.class));
            } else if (content.contains("当前连接服务器")) {
                startActivity(new Intent(getActivity(), ConnectServerActivity.class));
            } else if (content.contains("风格切换")) {
                startActivity(new Intent(getActivity(), SkinChangActivity.class));
            }else if (content.contains("服务器默认选择")) {
                startActivity(new Intent(getActivity(), SelectServerActivity.class));
            }else if(content.contains("隐私协议")){
                // The privacy row always opens YinsilActivity. Only for value 61 does it get a URL
                // and web mode; otherwise the activity falls back to the bundled text file.
                Intent intent = new Intent(getActivity(), YinsilActivity.class);
                // 券商ID为61时显示网页版协议
                if(app.getQSIDFromMIniFile() == 61){
                    intent.putExtra("addressUrl", "https://www.broker.example/privacy.html");
                    intent.putExtra("isUrlAddress", true);
                }
                intent.putExtra("title", "隐私协议");
                startActivity(intent);
            }else if(content.contains("用户协议")){
                // The user-agreement row opens a page only when the value is 61; for any other
                // value a tap does nothing.
                if(app.getQSIDFromMIniFile() == 61){
                    Intent intent = new Intent(getActivity(), YinsilActivity.class);
                    intent.putExtra("addressUrl", "https://www.broker.example/user-agreement.html");
                    intent.putExtra("isUrlAddress", true);
                    intent.putExtra("title", "用户协议");
                    startActivity(intent);
                }
            }else if(content.contains("可替代交易方式")){
                // Same rule as the user-agreement row: a page opens only for value 61, and a tap
                // does nothing otherwise.
                if(app.getQSIDFromMIniFile() == 61){
                    Intent intent = new Intent(getActivity(), YinsilActivity.class);
                    intent.putExtra("addressUrl", "https://www.broker.example/trading-alternatives.html");
                    intent.putExtra("isUrlAddress", true);
                    intent.putExtra("title", "可替代交易方式");
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * One list row. Title rows carry label, and plain rows carry content, which is also the text
     * matched by the click listener.
     */
    private class SettingItem {
        public boolean isTitle;
        public String label;
        public String content;

        public SettingItem(boolean isTitle, String label, String content) {
            this.isTitle = isTitle;
            this.label = label;
            this.content = content;
        }
    }

    @Override
    public void processMessage(Message msg) {
    }

}
