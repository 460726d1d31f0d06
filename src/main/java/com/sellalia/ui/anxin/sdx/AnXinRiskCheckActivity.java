/*
 * Shows a risk questionnaire passed in through the launching Intent and submits the answers for
 * one of two trading accounts. initView reads the extras and builds a QuestionAdapter, which
 * appends a sentinel item so the list ends with a submit-button row. Each question row stores the
 * chosen option's 1-based index in its item's url field. The submit row checks that every question
 * has an answer, builds a "sortOrder:answer;" string and hands it to submitAnswers. Replies arrive
 * in processMessage, which shows a toast and closes the screen.
 */
package com.sellalia.ui.anxin.sdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

public class AnXinRiskCheckActivity extends BaseActivity {
    /**
     * Item类型：问题
     */
    private static final int ITEM_TYPE_DEFAULT = 0;
    /**
     * Item类型：按钮
     */
    private static final int ITEM_TYPE_BUTTON = 1;
    /**
     * 协议索引
     */
    private String protocolIndex;
    /**
     * 收集从哪个账户进行答题 1=期权，其他=股票
     */
    private int fromWhere;

    RecyclerView recyclerView;

    private static final String TAG = AnXinRiskCheckActivity.class.getSimpleName();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {
        // The back text is hidden and emptied, so the header offers no back action on this screen.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A pool size of 0 keeps question holders from being reused through the pool. This matters
        // because bind only inflates option buttons into an empty RadioGroup, so a pooled holder
        // would keep the options of the question it first showed.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_TYPE_DEFAULT,0);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // With no extras nothing is read and the list stays empty. getInt returns 0 when
        // from_where is absent, which sends the answers to the gp account.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            try{
                protocolIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                tvTitle.setText(extras.getString("paper_title"));
                // Any exception while reading the extras is caught and printed, and the list is
                // then left without an adapter.
                List<ServerInfo> items = (List<ServerInfo>) extras.getSerializable("paper_item");
                // A missing or empty question list also leaves the list without an adapter, so no
                // submit row appears.
                if(items != null && items.size() > 0){
                    AnXinRiskCheckActivity.QuestionAdapter adapter = new AnXinRiskCheckActivity.QuestionAdapter(this, items);
                    recyclerView.setAdapter(adapter);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {
    }

    @Override
    protected void initLayout() {

    }

    /**
     * A what=100 reply with arg1 34 shows the text at field 559 of the returned RecordTable2. A
     * what=102 message shows its String as is. Both close the screen, and other messages are
     * ignored.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100: // 应答消息
                switch (msg.arg1) {
                    case 34:
                        RecordTable2 result = (RecordTable2) msg.obj;
                        Toast.makeText(AnXinRiskCheckActivity.this, result.getString(559), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
            case 102: // 提示消息
                if(msg.obj instanceof String){
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * 答案提交
     *
     * @param answer
     */
    private void submitAnswers(String answer) {
        // The request carries the protocol index in value and the answer string in remark.
        // fromWhere 1 selects the qq connection and account; any other value selects the gp ones.
        // In each branch the handler is attached before sendAnswers, and code and name are filled
        // with the account id and trade password.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = protocolIndex;
        accountRequest.remark = answer;
        if(fromWhere == 1){
            app.mTradeqqNet.setHandler(handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendAnswers(accountRequest);
        }else{
            app.mTradegpNet.setHandler(handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.sendAnswers(accountRequest);
        }
    }

    /**
     * 描述：问题Adapter
     */
    private class QuestionAdapter extends RecyclerView.Adapter {
        /**
         * Context
         */
        private Context context;
        /**
         * 问题List
         */
        private List<ServerInfo> items;

        /**
         * onCreateViewHolder only ever returns QuestionViewHolder, so this cast holds for both the
         * question rows and the button row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AnXinRiskCheckActivity.QuestionAdapter.QuestionViewHolder vh = (AnXinRiskCheckActivity.QuestionAdapter.QuestionViewHolder) holder;
            bindItemViewHolder(vh, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHoler = createItemViewHolder(parent, viewType);
            return viewHoler;
        }

        /**
         * A blank ServerInfo titled "last_item" is added to the passed list itself, so the
         * caller's list also grows by one. Its position becomes the submit row, and the other
         * methods recognise it by that title. For example, 5 questions give 6 rows.
         */
        public QuestionAdapter(Context context, List<ServerInfo> items) {
            this.context = context;
            this.items = items;

            ServerInfo lastItem = new ServerInfo();
            lastItem.title = "last_item";
            this.items.add(lastItem);

        }

        /**
         * Type 0 inflates the question layout and any other type inflates the button layout. The
         * type is passed on so the holder wires the matching views.
         */
        public AnXinRiskCheckActivity.QuestionAdapter.QuestionViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;
            if (viewType == ITEM_TYPE_DEFAULT) {
                itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
            } else {
                itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
            }
            return new AnXinRiskCheckActivity.QuestionAdapter.QuestionViewHolder(itemView, viewType);
        }

        public void bindItemViewHolder(AnXinRiskCheckActivity.QuestionAdapter.QuestionViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position, which holds the sentinel, is the button row. With 4
            // questions, positions 0–3 are questions and position 4 is the button.
            if (position == items.size() - 1) {
                return ITEM_TYPE_BUTTON;
            } else {
                return ITEM_TYPE_DEFAULT;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            /**
             * 问题标题
             */
            private TextView titleView;
            /**
             * 答案选项
             */
            private RadioGroup optionsGroup;
            /**
             * 当前item对象
             */
            private ServerInfo currentItem;
            /**
             * 布局加载器
             */
            private LayoutInflater inflater = getLayoutInflater();

            /**
             * Listeners are attached once per holder. They read currentItem, which bind replaces,
             * so they act on whichever item was bound last.
             */
            QuestionViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == ITEM_TYPE_DEFAULT) { // 问题类型
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionsGroup = itemView.findViewById(R.id.rg_check_datas);

                    optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            // currentItem is null until the first bind. The tag holds the option's
                            // 1-based index, so picking the second option stores "2" in url. The
                            // setChecked call in bind also fires this listener and rewrites the
                            // same value.
                            if (currentItem != null) {
                                //选中的RadioButton
                                RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                                //记录当前问题的答案
                                currentItem.url = String.valueOf(radioButton.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + currentItem.url);
                            }
                        }
                    });
                } else { // 按钮类型（提交按钮）
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StringBuilder temp = new StringBuilder("您还有第");
                            boolean allAnswerd = true;
                            // 判断全部问题是否已作答
                            for (ServerInfo item : items) {
                                // Every item except the sentinel that has an empty url adds its
                                // sortOrder and a comma to the prompt. For example, unanswered
                                // questions 2 and 4 give "您还有第2,4题没有做完." once the trailing comma
                                // is dropped.
                                if (TextUtils.isEmpty(item.url) && !"last_item".equals(item.title)) {
                                    temp.append(item.sortOrder);
                                    temp.append(",");
                                    allAnswerd = false;
                                }
                            }
                            if (!allAnswerd) { // 有未作答题目
                                // At least one number and comma were appended, so the last
                                // character is a comma and can be removed.
                                temp.deleteCharAt(temp.length() - 1);
                                temp.append("题没有做完.");
                                Toast.makeText(AnXinRiskCheckActivity.this, temp.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The builder is emptied and reused for the answers, with each
                            // question adding sortOrder:url;. Questions 1 and 2 answered with
                            // options 3 and 1 give "1:3;2:1;", keeping the final semicolon.
                            temp.replace(0, temp.length(), "");
                            for (ServerInfo item : items) {
                                if (!"last_item".equals(item.title)) {
                                    temp.append(item.sortOrder);
                                    temp.append(":").append(item.url);
                                    temp.append(";");
                                }
                            }
                            //提交答案
                            Log.d(TAG, "onClick: " + temp.toString());
                            submitAnswers(temp.toString());
                        }
                    });
                }
            }

            /**
             * 绑定item数据（设置问题，添加选项）
             *
             * @param item
             */
            public void bind(ServerInfo item) {
                // currentItem is set first, so the listener that setChecked may trigger below
                // writes to this item. The sentinel has no title view or options, so nothing else
                // is done for it.
                currentItem = item;
                if(!"last_item".equals(currentItem.title)){
                    List<String> answerOptions = item.labels;
                    // 设置问题标题
                    titleView.setText(item.title);
                    // Buttons are inflated only into an empty group. Each one is tagged with its
                    // 1-based index, which the listener copies into url.
                    if (optionsGroup.getChildCount() <= 0) {
                        // 添加选项
                        for (int i = 0; i < answerOptions.size(); i++) {
                            RadioButton answerRadioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionsGroup, false);
                            answerRadioButton.setTag(i + 1);
                            optionsGroup.addView(answerRadioButton);
                            answerRadioButton.setText(answerOptions.get(i));
                        }
                    }
                    // 根据答题记录，选中对应的选项
                    for (int i = 0; i < answerOptions.size(); i++) {
                        // This restores a saved answer. The button at index i is checked when url
                        // parses to i+1, and the loop then stops. An empty url checks nothing.
                        RadioButton optButton = (RadioButton) optionsGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(currentItem.url) && Integer.valueOf(currentItem.url) == i + 1) {
                            optButton.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
    }
}
