/*
 * Shows a risk-assessment questionnaire passed in through Intent extras and sends the chosen
 * answers to a trade server. initView reads the paper title, its id and its question list, then
 * hands the list to WanLianRiskAdapter. The adapter adds a sentinel entry, so the last row is a
 * submit button and every other row is one question with radio options. Each selection is stored
 * as a 1-based option number in that question's url field. On submit those fields are joined into
 * one string and sent through one of two trade network objects, and processMessage shows the reply
 * and closes the screen.
 */
package com.sellalia.ui.wanlian.sdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.Logger;

import java.util.List;

/**
 * 风险等级测试
 */

public class WanLianRiskCheckActivity extends BaseActivity {
    /**
     * The tag comes from RiskCheckActivity, so log lines from this screen carry that class's
     * simple name.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;
    /**
     * Taken from the "protical_index" extra and sent unchanged as the request's value field.
     */
    private String protocolIndex;
    /**
     * A value of 1 routes submission through the qq net and account; any other value, including
     * the 0 that getInt returns when the extra is absent, uses the gp ones.
     */
    private int fromWhere;

    @Override
    protected void initLogic() {

    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Supplies the tv_back, tv_title and recyclerView views that initView looks up.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {
        // Only two cases close the screen: what 100 with arg1 34, which toasts field 559 of the
        // RecordTable2, and what 102 carrying a String, which toasts that text. Every other
        // combination is ignored and the screen stays open.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 34) {
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    Toast.makeText(this, recordTable.getString(559), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Pool size 0 for view type 0 means question holders are never reused. bind only builds
        // radio buttons into an empty group, so a reused holder would keep the previous question's
        // options.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);//题目项不进入回收池
        TextView txtTitle = findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();
        // With no extras, no adapter is set, so neither questions nor the submit row appear.
        if (extras != null) {
            // Any failure here, such as the cast of "paper_item", is only printed. The title may
            // already be set while the list stays empty.
            try {
                protocolIndex = extras.getString("protical_index");//标识ID号
                fromWhere = extras.getInt("from_where");
                txtTitle.setText(extras.getString("paper_title"));
                //题目组装
                List<ServerInfo> parcelableArrayList = (List<ServerInfo>) extras.getSerializable("paper_item");
                // A missing or empty list also leaves the screen without a submit row, because the
                // sentinel is added only by the adapter.
                if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
                    // The adapter appends its sentinel to this same list object.
                    WanLianRiskAdapter adapter = new WanLianRiskAdapter(this, parcelableArrayList);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 答案提交
     */
    private void submitAnswers(String answers) {
        // The request carries the paper id in value, the joined answers in remark (for example
        // "1:2;2:3;"), and the account id and trade password in code and name.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = protocolIndex;//ID唯一标识
        accountRequest.remark = answers;
        if (fromWhere == 1) {//期权
            // This activity's handler is set on the chosen net object before sendAnswers is
            // called.
            qlMobileApp.mTradeqqNet.setHandler(this.handler);
            accountRequest.code = qlMobileApp.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = qlMobileApp.qqAccountInfo.basicInfo.tradePassword;
            qlMobileApp.mTradeqqNet.sendAnswers(accountRequest);
        } else {
            qlMobileApp.mTradegpNet.setHandler(this.handler);
            accountRequest.code = qlMobileApp.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = qlMobileApp.gpAccountInfo.basicInfo.tradePassword;
            qlMobileApp.mTradegpNet.sendAnswers(accountRequest);
        }
    }

    /**
     * The adapter and its holders share the questions list: radio listeners write answers into its
     * entries, and the submit row reads all of them back.
     */
    private class WanLianRiskAdapter extends RecyclerView.Adapter {
        private Context context;
        /**
         * This holds the caller's list plus one sentinel titled "last_item", which is always at
         * the last index.
         */
        private List<ServerInfo> questions;

        class RiskItemHolder extends RecyclerView.ViewHolder {
            /**
             * This is null until bind runs, which is why the radio listener checks it first.
             */
            private ServerInfo question;

            private RadioGroup optionGroup;
            private TextView titleView;
            private LayoutInflater inflater = getLayoutInflater();

            RiskItemHolder(View itemView, int type) {
                super(itemView);
                // Type 0 wires a question row. Any other type wires the submit button, leaving
                // titleView and optionGroup null.
                if (type == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = itemView.findViewById(R.id.rg_check_datas);
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (question != null) {
                                RadioButton rb = group.findViewById(checkedId);
                                // The tag is the Integer i + 1 set in bind, so choosing the third
                                // option stores "3".
                                question.url = String.valueOf(rb.getTag());
                                Logger.debug(TAG, "onCheckedChanged: answer = " + question.url);
                            }
                        }
                    });
                } else {
                    //提交按钮
                    View imgView = itemView.findViewById(R.id.button_submit);
                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The prompt starts with a fixed prefix, and the number of each
                            // unanswered question is appended to it.
                            StringBuilder msg = new StringBuilder();
                            msg.append("您还有第");
                            boolean isAllAnswered = true;
                            for (ServerInfo question : questions) {
                                // The sentinel is skipped because nothing ever sets its url.
                                if (TextUtils.isEmpty(question.url) && !"last_item".equals(question.title)) {
                                    isAllAnswered = false;
                                    // For example, if questions 2 and 5 are blank, the builder
                                    // holds "您还有第2,5,".
                                    msg.append(question.sortOrder);
                                    msg.append(",");
                                }
                            }

                            if (!isAllAnswered) {
                                // At least one "number," pair was appended here, so this only
                                // removes the trailing comma.
                                msg.deleteCharAt(msg.length() - 1);
                                msg.append("题没有做完.");
                                Toast.makeText(WanLianRiskCheckActivity.this, msg.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // This empties the builder so it can be reused for the answer
                                // string.
                                msg.replace(0, msg.length(), "");
                                for (ServerInfo question : questions) {
                                    if ("last_item".equals(question.title))
                                        continue;
                                    // Each real question adds "sortOrder:answer;", so the result
                                    // ends with a semicolon, for example "1:2;2:4;".
                                    msg.append(question.sortOrder);
                                    msg.append(":");
                                    msg.append(question.url);
                                    msg.append(";");
                                }
                                Logger.debug(TAG, "onClick: " + msg.toString());
                                submitAnswers(msg.toString());
                            }
                        }
                    });
                }
            }

            /**
             * bind stores the entry first, so even the sentinel row holds a reference. The
             * sentinel row then returns early because it has no title or option views.
             */
            public void bind(ServerInfo question) {
                this.question = question;
                if ("last_item".equals(this.question.title)) {
                    return;
                }
                List<String> labels = question.labels;
                titleView.setText(question.title);
                // Buttons are built only into an empty group. This relies on question holders
                // never being recycled, as set in initView.
                if (optionGroup.getChildCount() <= 0) {
                    for (int i = 0; i < labels.size(); i++) {
                        RadioButton rb = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                        // Option numbers are 1-based and are read back as the answer value.
                        rb.setTag(i + 1);
                        optionGroup.addView(rb);
                        rb.setText(labels.get(i));
                    }
                }

                // This restores a saved answer. setChecked fires the listener, which writes the
                // same number back into url. An empty url leaves every button unchecked.
                for (int i = 0; i < labels.size(); i++) {
                    RadioButton rb = (RadioButton) optionGroup.getChildAt(i);
                    if (!TextUtils.isEmpty(question.url) && Integer.valueOf(question.url) == i + 1) {
                        rb.setChecked(true);
                        break;
                    }
                }
            }
        }

        /**
         * The constructor mutates the list it is given rather than a copy, so the activity's list
         * also grows by one.
         */
        public WanLianRiskAdapter(Context context, List<ServerInfo> questions) {
            this.context = context;
            this.questions = questions;
            //添加最后一个虚拟的问题
            ServerInfo fauxQuestion = new ServerInfo();
            fauxQuestion.title = "last_item";
            this.questions.add(fauxQuestion);
        }

        /**
         * Type 0 inflates the question-row layout; any other type inflates the submit-button
         * layout.
         */
        public RiskItemHolder createHolder(ViewGroup parent, int type) {
            if (type == 0) {
                return new RiskItemHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), type);
            }
            return new RiskItemHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), type);
        }

        /**
         * 布局刷出来之后用这些绑定数据
         */
        public void bindHolder(RiskItemHolder holder, int position) {
            ServerInfo question = questions.get(position);
            holder.bind(question);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createHolder(parent, type);
        }

        @Override
        public int getItemViewType(int i) {
            //如果不是最后一个就是0，是的话返回1用区分不同的submit按钮
            if (i != questions.size() - 1) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindHolder((RiskItemHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            // The count includes the sentinel, so it is one more than the number of questions
            // received.
            return questions.size();
        }
    }

}
