/*
 * Renders a risk questionnaire passed in through the intent as a RecyclerView list and submits the
 * user's answers. The adapter appends a sentinel item titled "last_item" to the question list, so
 * the final row becomes a submit button while the other rows are single-choice (level 0) or
 * multiple-choice (level 1) questions. Choices are stored back on each ServerInfo item, url for
 * the chosen radio option and ids for checked boxes, and the submit row reads them all to build
 * one answer string. sendAnswers picks the connection and account by fromWhere, and processMessage
 * shows a reply as a toast and closes the screen.
 */
package com.sellalia.ui.huaan.sdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.login.ServerInfo;
import com.sellalia.sdx.RiskCheckActivity;

import java.util.Iterator;
import java.util.List;

public class HuaAnRiskCheckActivity extends BaseActivity {

    /**
     * Logs are tagged with RiskCheckActivity's simple name, not this class's.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;

    private String protocolIndex;// 试卷编号
    /**
     * From the from_where extra; 1 sends answers through mTradeqqNet with qqAccountInfo, any other
     * value through mTradegpNet with gpAccountInfo.
     */
    private int fromWhere;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    public void processMessage(Message msg) {
        // what 100 with arg1 34 carries a RecordTable2 whose field 559 is shown; what 102 with a
        // String payload shows that text; both then finish the screen, and other messages are
        // ignored.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 34:
                        Toast.makeText(HuaAnRiskCheckActivity.this, ((RecordTable2) msg.obj).getString(559), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(HuaAnRiskCheckActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // The pool for question rows is set to size zero below because bindItem only adds option
        // views and never removes them, so a question holder passed through the pool to another
        // question would keep the old question's options.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // 线性管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 设置缓存
        recyclerView.getRecycledViewPool().setMaxRecycledViews(RiskItemAdapter.RiskItemViewHolder.TYPE_ITEM, 0);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        // With no extras, or an empty or missing paper_item list, no adapter is set and the list
        // stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A failure while reading extras, such as paper_item not being a List, is printed and
            // leaves the list without an adapter.
            try {
                protocolIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                titleView.setText(extras.getString("paper_title"));
                // 获取问卷题目
                List<ServerInfo> items = (List<ServerInfo>) extras.getSerializable("paper_item");
                if (items != null && items.size() > 0) {
                    // 新建适配器
                    RiskItemAdapter adapter = new RiskItemAdapter(this, items);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交问卷
     *
     * @param answers
     */
    private void sendAnswers(String answers) {
        // fs.value carries the paper number and fs.remark the answer string; the handler is set on
        // the chosen connection before the request is sent.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest fs = new AccountRequest();
        fs.value = protocolIndex;
        fs.remark = answers;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            fs.code = app.qqAccountInfo.basicInfo.accountId;
            fs.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendAnswers(fs);
        } else {
            app.mTradegpNet.setHandler(handler);
            fs.code = app.gpAccountInfo.basicInfo.accountId;
            fs.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.sendAnswers(fs);
        }
    }


    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {

    }

    /**
     * 问卷适配器
     */
    private class RiskItemAdapter extends RecyclerView.Adapter<RiskItemAdapter.RiskItemViewHolder> {

        private Context context;
        private List<ServerInfo> items;

        /**
         * The sentinel is added to the very list passed in, so that list grows by one;
         * getItemCount counts it and its position, the last, becomes the button row.
         */
        public RiskItemAdapter(Context context, List<ServerInfo> items) {
            this.context = context;
            this.items = items;
            ServerInfo serverinfo = new ServerInfo();
            serverinfo.title = "last_item";
            this.items.add(serverinfo);
        }

        @Override
        public RiskItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == RiskItemViewHolder.TYPE_ITEM) {
                return new RiskItemViewHolder(HuaAnRiskCheckActivity.this.getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                return new RiskItemViewHolder(HuaAnRiskCheckActivity.this.getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
        }

        @Override
        public void onBindViewHolder(RiskItemViewHolder holder, int position) {
            ServerInfo bean = items.get(position);
            holder.bindItem(bean);
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 5 questions plus the sentinel, positions 0 to 4 are TYPE_ITEM and
            // position 5 is TYPE_BUTTON.
            return (position != items.size() - 1) ? RiskItemViewHolder.TYPE_ITEM : RiskItemViewHolder.TYPE_BUTTON;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * One holder class serves both row types: question holders keep the title, radio group and
         * checkbox layout, while button holders only wire the submit click and leave those fields
         * null.
         */
        class RiskItemViewHolder extends RecyclerView.ViewHolder {

            private static final int TYPE_ITEM = 0; // 正常的条目类型
            private static final int TYPE_BUTTON = 1; // 提交问卷条目类型

            private LayoutInflater inflater = HuaAnRiskCheckActivity.this.getLayoutInflater();
            private ServerInfo item;
            private TextView titleView;
            private RadioGroup optionGroup;
            private LinearLayout multipleChoiceLayout;

            RiskItemViewHolder(View itemView, int type) {
                super(itemView);
                if (type == TYPE_ITEM) {
                    titleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    multipleChoiceLayout = (LinearLayout) itemView.findViewById(R.id.line_multiple_choose);
                    // 添加监听
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // The listener is attached in the constructor before any bindItem
                            // call, so item can still be null here; once bound, the checked
                            // button's Integer tag becomes the answer, e.g. the second option
                            // gives url "2".
                            if (item != null) {
                                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                                item.url = String.valueOf(radioButton.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + item.url);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // First pass checks completeness: a level 0 item is unanswered when
                            // url is empty, a level 1 item when ids is empty; the sentinel is
                            // skipped and items of other levels are never reported. Example:
                            // questions 3 and 5 unanswered give the toast "您还有第3,5题没有做完."
                            StringBuilder builder = new StringBuilder();
                            builder.append("您还有第");
                            boolean isFinish = true;
                            for (ServerInfo item : items) {
                                if (item.level == 0) {
                                    if (TextUtils.isEmpty(item.url) && !"last_item".equals(item.title)) {
                                        builder.append(item.sortOrder);
                                        builder.append(",");
                                        isFinish = false;
                                    }
                                } else if (item.level == 1) {
                                    if (!"last_item".equals(item.title) && item.ids.size() <= 0) {
                                        builder.append(item.sortOrder);
                                        builder.append(",");
                                        isFinish = false;
                                    }
                                }
                            }
                            if (!isFinish) {
                                // Drops the comma after the last unanswered number.
                                builder.deleteCharAt(builder.length() - 1);
                                builder.append("题没有做完.");
                                Toast.makeText(HuaAnRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // 再拼接
                                builder.replace(0, builder.length(), "");
                                // Each non-sentinel item adds its sortOrder, a colon, its answers
                                // and a semicolon, with multiple ids joined by colons in the order
                                // they were checked. Example: question 1 with option 2 and
                                // question 2 with boxes 1 then 3 gives "1:2;2:1:3;", trailing
                                // semicolon kept.
                                for (ServerInfo item : items) {
                                    if (!"last_item".equals(item.title)) {
                                        builder.append(item.sortOrder);
                                        builder.append(":");
                                        if (item.level == 0) {
                                            builder.append(item.url);
                                        } else if (item.level == 1) {
                                            for (int i = 0; i < item.ids.size(); i++) {
                                                int id = item.ids.get(i);
                                                if (i == item.ids.size() - 1) {
                                                    builder.append(id);
                                                } else {
                                                    builder.append(id);
                                                    builder.append(":");
                                                }
                                            }
                                        }
                                        builder.append(";");
                                    }
                                }
                                Log.d(TAG, "onClick: " + builder.toString());
                                sendAnswers(builder.toString());
                            }
                        }
                    });
                }
            }

            /**
             * Stores the item so the listeners write into it, then builds option views and
             * restores saved choices; the sentinel row gets none of this.
             */
            public void bindItem(final ServerInfo item) {
                this.item = item;
                if (!"last_item".equals(item.title)) {
                    List<String> tags = item.labels;
                    titleView.setText(item.title);
                    if (item.level == 0) {
                        // Radio buttons are built only when the group is empty, so rebinding the
                        // same holder does not duplicate them; each tag is the 1-based option
                        // number.
                        if (optionGroup.getChildCount() <= 0) {
                            for (int i = 0; i < tags.size(); i++) {
                                RadioButton button = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                                button.setTag((i + 1));
                                optionGroup.addView(button);
                                button.setText(tags.get(i));
                            }
                        }
                    } else if (item.level == 1) {
                        // Checkboxes are added on every bind with no emptiness check; optionGroup
                        // is only the inflation parent for layout parameters, and the boxes go
                        // into multipleChoiceLayout.
                        for (int i = 0; i < tags.size(); i++) {
                            final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, optionGroup, false);
                            checkBox.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Checking adds the 1-based option number to ids; unchecking
                                    // removes every copy of it.
                                    int id = Integer.valueOf(checkBox.getTag().toString());
                                    if (checkBox.isChecked()) {
                                        item.ids.add(id);
                                    } else {
                                        checkBox.setChecked(false);
                                        Iterator<Integer> iterator = item.ids.iterator();
                                        while (iterator.hasNext()) {
                                            int cid = iterator.next();
                                            if (cid == id) {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                }
                            });
                            checkBox.setTag((i + 1));
                            multipleChoiceLayout.addView(checkBox);
                            checkBox.setText(tags.get(i));
                        }
                    }
                    // Restores a saved single choice: url holds the 1-based option number, so
                    // option i+1 is checked and the loop stops; an empty url leaves every option
                    // unchecked.
                    if (item.level == 0) {
                        for (int i = 0; i < tags.size(); i++) {
                            RadioButton radioButton = (RadioButton) optionGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(item.url)) {
                                int value = Integer.valueOf(item.url);
                                if (value == (i + 1)) {
                                    radioButton.setChecked(true);
                                    break;
                                }
                            }
                        }
                    } else if (item.level == 1) {
                        // Each saved id n maps to the checkbox at child index n-1 of
                        // multipleChoiceLayout.
                        for (Integer id : item.ids) {
                            CheckBox checkBox = (CheckBox) multipleChoiceLayout.getChildAt(id - 1);
                            checkBox.setChecked(true);
                        }
                    }
                }
            }
        }
    }

}
