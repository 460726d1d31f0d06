/*
 * Presents a risk questionnaire taken from the Intent extras and sends the answers to the qq or gp
 * trading account. The adapter appends a "last_item" sentinel, which turns into a submit-button
 * row after the questions. Selecting an option writes its 1-based index into the item's url. The
 * submit row refuses to send until every question has an answer, then joins them as "code:answer;"
 * and calls submitAnswers. processMessage shows the reply and finishes the activity.
 */
package com.sellalia.ui.caifu.sdx;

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

public class CaiFuRiskCheckActivity extends BaseActivity {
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

    private static final String TAG = CaiFuRiskCheckActivity.class.getSimpleName();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {
        // The back text is hidden and emptied, so the header gives no way back from here.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Question holders are kept out of the recycled pool. bind only adds options to an empty
        // RadioGroup, so a pooled holder reused for another question would keep the old options.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_TYPE_DEFAULT,0);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // Missing extras leave the list empty. A missing from_where reads as 0 and routes the
        // answers to the gp account.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            try{
                protocolIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                tvTitle.setText(extras.getString("paper_title"));
                List<ServerInfo> items = (List<ServerInfo>) extras.getSerializable("paper_item");
                // A missing or empty list, or any exception while reading the extras, leaves the
                // list without an adapter and therefore without a submit row.
                if(items != null && items.size() > 0){
                    CaiFuRiskCheckActivity.QuestionAdapter adapter = new CaiFuRiskCheckActivity.QuestionAdapter(this, items);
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
     * A what=100 reply with arg1 34 shows field 559 of the RecordTable2. A what=102 String is
     * shown directly. Both end the activity, and other messages are ignored.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100: // 应答消息
                switch (msg.arg1) {
                    case 34:
                        RecordTable2 result = (RecordTable2) msg.obj;
                        Toast.makeText(CaiFuRiskCheckActivity.this, result.getString(559), Toast.LENGTH_SHORT).show();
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
        // protocolIndex goes into value and the answer string into remark. fromWhere 1 uses the qq
        // connection and account, and anything else uses gp. The handler is set on the chosen
        // connection before sendAnswers, with code and name holding the account id and trade
        // password.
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

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both row kinds are built as QuestionViewHolder, so this cast does not fail.
            CaiFuRiskCheckActivity.QuestionAdapter.QuestionViewHolder vh = (CaiFuRiskCheckActivity.QuestionAdapter.QuestionViewHolder) holder;
            bindItemViewHolder(vh, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHoler = createItemViewHolder(parent, viewType);
            return viewHoler;
        }

        /**
         * The sentinel is added to the given list itself, so the caller's list gains an item too.
         * With 3 questions the adapter reports 4 rows, and the title "last_item" is how the other
         * methods skip the sentinel.
         */
        public QuestionAdapter(CaiFuRiskCheckActivity context, List<ServerInfo> items) {
            this.context = context;
            this.items = items;

            ServerInfo lastItem = new ServerInfo();
            lastItem.title = "last_item";
            this.items.add(lastItem);

        }

        /**
         * View type 0 gets the question layout and anything else gets the button layout. The
         * holder receives the same type to decide which views to wire.
         */
        public CaiFuRiskCheckActivity.QuestionAdapter.QuestionViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;
            if (viewType == ITEM_TYPE_DEFAULT) {
                itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
            } else {
                itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
            }
            return new CaiFuRiskCheckActivity.QuestionAdapter.QuestionViewHolder(itemView, viewType);
        }

        public void bindItemViewHolder(CaiFuRiskCheckActivity.QuestionAdapter.QuestionViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // The last position, where the sentinel sits, is the button row. For 2 questions,
            // positions 0 and 1 are questions and position 2 is the button.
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
             * Listeners are set up once per holder and read currentItem at event time, so they
             * follow whatever item bind assigned last.
             */
            QuestionViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == ITEM_TYPE_DEFAULT) { // 问题类型
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionsGroup = itemView.findViewById(R.id.rg_check_datas);

                    optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            // The null check covers changes before the first bind. The tag is the
                            // option's 1-based index, so choosing the third option stores "3".
                            // setChecked in bind triggers this too and writes the same value back.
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
                                // The sentinel is skipped, and each question with an empty url
                                // adds its code and a comma. With codes 3 and 5 unanswered, the
                                // prompt becomes "您还有第3,5题没有做完." after the last comma is removed.
                                if (TextUtils.isEmpty(item.url) && !"last_item".equals(item.title)) {
                                    temp.append(item.code);
                                    temp.append(",");
                                    allAnswerd = false;
                                }
                            }
                            if (!allAnswerd) { // 有未作答题目
                                // Reaching this branch means at least one "code," was appended, so
                                // the character removed is a comma.
                                temp.deleteCharAt(temp.length() - 1);
                                temp.append("题没有做完.");
                                Toast.makeText(CaiFuRiskCheckActivity.this, temp.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The builder is cleared and refilled with one code:url; pair per
                            // question. Codes 1 and 2 answered with options 2 and 4 give
                            // "1:2;2:4;", with the final semicolon kept.
                            temp.replace(0, temp.length(), "");
                            for (ServerInfo item : items) {
                                if (!"last_item".equals(item.title)) {
                                    temp.append(item.code);
                                    temp.append(":").append(item.url);
                                    temp.append(";");
                                }
                            }
                            //提交答案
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
                // currentItem is assigned before any setChecked, so the triggered listener updates
                // this item. The sentinel row has no title or options, so bind stops there.
                currentItem = item;
                if(!"last_item".equals(currentItem.title)){
                    List<String> answerOptions = item.labels;
                    // 设置问题标题
                    titleView.setText(item.title);
                    if (optionsGroup.getChildCount() <= 0) {
                        // 添加选项
                        for (int i = 0; i < answerOptions.size(); i++) {
                            // Runs only while the group is empty. Each button is tagged with i+1,
                            // which becomes the stored answer when it is chosen.
                            RadioButton answerRadioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionsGroup, false);
                            answerRadioButton.setTag(i + 1);
                            optionsGroup.addView(answerRadioButton);
                            answerRadioButton.setText(answerOptions.get(i));
                        }
                    }
                    // 根据答题记录，选中对应的选项
                    for (int i = 0; i < answerOptions.size(); i++) {
                        // The button at index i is checked when url parses to i+1. There is no
                        // break, so every index is compared, and an empty url checks nothing.
                        RadioButton optButton = (RadioButton) optionsGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(currentItem.url) && Integer.valueOf(currentItem.url) == i + 1) {
                            optButton.setChecked(true);
                        }
                    }
                }
            }
        }
    }
}
