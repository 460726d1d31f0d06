/*
 * Shows a two-column label/value list passed in through the launching Intent. initLayout pairs the
 * two string lists from the extras into KeyValueItem rows. initLogic binds those rows to the
 * ListView through a TypedListAdapter. The screen only displays data and sends nothing back to its
 * caller.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class OptionsDetailActivity extends BaseActivity {
    private TypedListAdapter<KeyValueItem> itemAdapter;
    private List<KeyValueItem> detailItems = new ArrayList<>();

    private ListView listView;

    /**
     * One row of the detail list; key fills tv_key and value fills tv_value.
     */
    private class KeyValueItem{
        public String key;
        public String value;

        public KeyValueItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_detail);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.tv_title)).setText("详情");
        this.listView = (ListView) findViewById(R.id.listview);
    }

    @Override
    protected void initLayout() {
        // With no Intent the row list stays empty, and initLogic still sets an adapter with no
        // rows.
        if(getIntent() == null) return;

        List<String> labels = getIntent().getStringArrayListExtra("options_detail_label");
        List<String> values = getIntent().getStringArrayListExtra("options_detail_value");
        int index = 0;
        // Labels drive the loop and each value is taken at the same position, so the value list
        // needs at least as many entries as there are labels; extra values are ignored. For
        // example, labels [A, B] with values [1, null] give the rows A=1 and B="".
        for(String label:labels){
            String value = values.get(index);
            if(TextUtils.isEmpty(value)) {
                value = "";
            }
            detailItems.add(new KeyValueItem(label, value));
            index++;
        }
    }

    @Override
    protected void initLogic() {
        itemAdapter = new TypedListAdapter<KeyValueItem>(this, R.layout.ql_item_listview_optionsdetail) {
            @Override
            protected void bindViewHolder(AdapterViewHolder helper, KeyValueItem item) {
                helper.setText(R.id.tv_key, item.key);
                helper.setText(R.id.tv_value, item.value);
            }
        };
        listView.setAdapter(itemAdapter);
        // Shows whatever initLayout put into detailItems, in the order of the Intent lists; if
        // nothing was added, the list is blank.
        itemAdapter.replaceItems(detailItems);
    }

    @Override
    public void processMessage(Message msg) {

    }
}
