/*
 * Lets the user pick a broker from the bundled brokers.cfg and hands the choice to subscribers on
 * the default EventBus. initLogic reads the list_all section: num gives the entry count, and each
 * key c1..cN holds a comma-separated line whose field 1 becomes the integer code and field 2 the
 * shown name. A tap posts a WrapperBean around the chosen PairBean and closes the screen without
 * setting an activity result.
 */
package com.sellalia.policy.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QLSelectBrokersActivity extends BaseActivity {

    private ListView brokersList;

    private List<PairBean> brokers = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_select_brokers);
    }

    @Override
    protected void initView() {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("请选择");

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        brokersList = (ListView) findViewById(R.id.lv_brokers);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initLogic() {
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(context,"brokers.cfg"));
        brokers = new ArrayList<>();
        // A missing num gives 0 entries and an empty list; key c(i+1) fills list index i, so c1 is
        // the first row.
        int num = mIniFile.getInt("list_all", "num", 0);
        for (int i = 0; i < num; i++) {
            PairBean b = new PairBean();
            String filedN = mIniFile.getString("list_all", "c" + (i + 1), "");
            b.code = QuoteUtils.getIntField(filedN, 1, ',');
            b.name = QuoteUtils.getField(filedN, 2, ',');
            brokers.add(b);
        }
        TypedListAdapter<PairBean> mAdapter = new TypedListAdapter<PairBean>(context,R.layout.ql_item_listview_textview){
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, PairBean data) {
                holder.setText(R.id.tv_label,data.name);
            }
        };
        brokersList.setAdapter(mAdapter);
        // The adapter gets brokers in the same order as the list itself, so a row position is also
        // an index into brokers.
        mAdapter.replaceItems(brokers);
        brokersList.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (brokers == null || brokers.size() == 0) return;
            // position indexes brokers directly, which holds because the rows show brokers in list
            // order.
            EventBus.getDefault().post(new WrapperBean(brokers.get(position)));
            finish();
        }
    };
}
