/*
 * Shows a read-only list of QueryRow items that the caller passes in, with a back button that
 * closes the screen; it sends no requests and ignores messages.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.ExerciseListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.QueryRow;

import java.util.List;

/**
 * 类描述：重要通告展示
 */
@SuppressWarnings("unchecked")
public class ImportantRemindActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_title;
    private ListView lst_remind;
    private List<QueryRow> remindList;
    private ExerciseListAdapter remindAdapter;

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_important_remind);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        tv_title = findViewById(R.id.tv_title);
        lst_remind = findViewById(R.id.lst_remind);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        tv_title.setText("重要消息提醒");
        // Reads the list from the Remind_Query_List extra through an unchecked cast, so the caller
        // must put a serializable List of QueryRow there.
        remindList = (List<QueryRow>) getIntent().getSerializableExtra("Remind_Query_List");
        // The adapter is created only after initView has found the list view.
        remindAdapter = new ExerciseListAdapter(this,remindList,1);
        lst_remind.setAdapter(remindAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    @Override
    public void processMessage(Message msg) {

    }
}
