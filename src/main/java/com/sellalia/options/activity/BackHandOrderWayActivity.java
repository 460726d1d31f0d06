/*
 * Shows a list of three fixed labels and returns the one the user taps. The tapped label is saved
 * with app.spUtils under "bh_name", put in the result Intent under the same key with result code
 * 102, and then the screen finishes. The back view only calls finish().
 */
package com.sellalia.options.activity;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

public class BackHandOrderWayActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleView,backView;
    private ListView listView;
    /**
     * The adapter and the click handler both read this list, so the position from onItemClick
     * indexes the row that was tapped. It is filled in initLogic, and each call appends the three
     * labels again.
     */
    private List<String > items=new ArrayList<String>();

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_default_price);
    }

    @Override
    protected void initView() {
        // These lookups only succeed once initData has set the layout.
        titleView=(TextView)findViewById(R.id.tv_title);
        backView=(TextView)findViewById(R.id.tv_back);
        listView=(ListView)findViewById(R.id.listview);
    }
    @Override
    protected void initLogic() {
        titleView.setText("");
        items.add("对手价");
        items.add("挂单价");
        items.add("现价");
        // Each row inflates the item layout and binds its string to tv_name.
        TypedListAdapter<String> adapter = new TypedListAdapter<String>(this, R.layout.ql_item_listview_txbj_titlemanage, items) {
            @Override
            protected void bindViewHolder(AdapterViewHolder adapterViewHolder, String data) {
                adapterViewHolder.setText(R.id.tv_name,data);
            }
        };
        listView.setAdapter(adapter);
    }


    /**
     * Built when the activity is constructed and attached to the list in initListeners.
     */
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The choice is kept in app.spUtils as well as in the result, so it is still there after
        // this screen is gone.
        app.spUtils.putString("bh_name",items.get(position));
            Intent intent=new Intent();
            intent.putExtra("bh_name",items.get(position));
            // The caller must check for code 102 to read the "bh_name" extra.
            setResult(102,intent);
            finish();
        }
    };

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void processMessage(Message msg) {

    }
}
