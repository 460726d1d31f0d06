/*
 * Presents a risk-assessment paper taken from the launching intent and submits the selected
 * answers through one of two trade connections. initView takes the title, protocol index, origin
 * flag and question list from the extras and gives the list to QuestionAdapter, which adds a
 * sentinel item shown as a submit button. Each question row's radio group stores the selected
 * option number in the question's url field. The submit button checks that all questions are
 * answered, builds the remark string and calls submitAnswers, and processMessage reports the reply
 * in a toast and finishes the screen.
 */
package com.sellalia.ui.fangzheng.sdx;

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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.login.ServerInfo;

import java.util.List;

public class FangZhengRiskCheckActivity extends BaseActivity {
    private static final String TAG = "FangZhengRiskCheckActivity";

    RecyclerView recyclerView;

    /**
     * Taken from the "protical_index" extra and sent as the request value by submitAnswers.
     */
    private String protocolIndex;
    /**
     * Taken from the "from_where" extra and read only by submitAnswers to pick the connection and
     * account.
     */
    private int fromWhere;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initView looks up its views from this layout.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {
        // The back view is hidden and its text cleared, so the screen has no back control of its
        // own.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Setting the pool size for view type 0 to 0 keeps question rows from being reused through
        // the pool. bind fills a radio group only when it is empty, so a pooled row would show
        // another question's options and selection.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        TextView title = (TextView) findViewById(R.id.tv_title);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                protocolIndex = bundle.getString("protical_index");
                fromWhere = bundle.getInt("from_where");
                title.setText(bundle.getString("paper_title"));

                // The cast is unchecked, and any failure in this block is only printed, leaving
                // the screen without an adapter.
                @SuppressWarnings("unchecked")
                List<ServerInfo> questions = (List<ServerInfo>) bundle.getSerializable("paper_item");
                // When the list is missing or empty no adapter is set, so no questions and no
                // submit button are shown.
                if (questions != null && questions.size() > 0) {
                    QuestionAdapter adapter = new QuestionAdapter(this, questions);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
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
    public void processMessage(Message msg) {
        // Each handled message shows a toast and finishes the screen; unmatched what values do
        // nothing.
        switch (msg.what) {
            case 100:
                // For what 100 only arg1 34 is acted on: obj is treated as a RecordTable2, and its
                // getString(559) value is shown.
                if (msg.arg1 == 34) {
                    RecordTable2 state = (RecordTable2) msg.obj;
                    Toast.makeText(this, state.getString(559), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 102:
                // For what 102 the toast appears only when obj is a String.
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * 提交答案
     */
    private void submitAnswers(String remark) {
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest checkInfo = new AccountRequest();
        checkInfo.value = protocolIndex;
        // The remark is the answer string built by the submit button, for example "1:2;2:4;".
        checkInfo.remark = remark;
        // A fromWhere of 1 sends through the qq trade connection with the qq account's id and
        // session password. Any other value, including 0 when the extra is missing, uses the gp
        // connection and account. The handler is set before sending so the reply comes back to processMessage.
        if (fromWhere == 1) {
            instance.mTradeqqNet.setHandler(handler);
            checkInfo.code = instance.qqAccountInfo.basicInfo.accountId;
            checkInfo.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.sendAnswers(checkInfo);
        } else {
            instance.mTradegpNet.setHandler(handler);
            checkInfo.code = instance.gpAccountInfo.basicInfo.accountId;
            checkInfo.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.sendAnswers(checkInfo);
        }
    }

    /**
     * Every position except the last is a question row (view type 0), and the last is the appended
     * sentinel rendered as the submit row (type 1).
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
        private Context context;
        private List<ServerInfo> questions;

        public QuestionAdapter(Context context, List<ServerInfo> questions) {
            this.context = context;
            this.questions = questions;
            // The sentinel is identified only by the title "last_item" and is appended to the list
            // that was passed in, so the caller's list gains one item. All loops over questions
            // skip it by that title.
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.title = "last_item";
            this.questions.add(serverInfo);
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            QuestionViewHolder questionViewHolder;

            if (viewType == 0) {
                questionViewHolder = new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                questionViewHolder = new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }

            return questionViewHolder;
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            holder.bind(questions.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // With four questions plus the sentinel, positions 0 to 3 give 0 and position 4 gives
            // 1.
            if (position != questions.size() - 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            private LayoutInflater inflater = getLayoutInflater();
            /**
             * The question currently bound to this row, into which the radio listener stores the
             * answer.
             */
            private ServerInfo item;
            private TextView titleView;
            private RadioGroup optionGroup;

            /**
             * The int parameter receives the view type, not a position. A value of 0 sets up the
             * radio group, and any other value sets up the submit button.
             */
            QuestionViewHolder(View itemView, int position) {
                super(itemView);

                if (position == 0) {
                    titleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            // item stays null until bind runs. The checked button's tag, its
                            // 1-based option number, is saved as text in item.url. The setChecked
                            // call in bind also fires this listener and stores the same value
                            // again.
                            if (item != null) {
                                RadioButton radioButton = (RadioButton) radioGroup.findViewById(i);
                                item.url = String.valueOf(radioButton.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + item.url);
                            }
                        }
                    });
                } else {
                    View button = itemView.findViewById(R.id.button_submit);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean isSubmit = true;
                            StringBuilder failNumber = new StringBuilder();
                            failNumber.append("您还有第");
                            // Each unanswered question adds its sortOrder and a comma. If
                            // questions 1 and 3 are unanswered, the message becomes
                            // "您还有第1,3题没有做完." once the final comma is deleted.
                            for (ServerInfo serverInfo : questions) {
                                if (TextUtils.isEmpty(serverInfo.url) && !"last_item".equals(serverInfo.title)) {
                                    isSubmit = false;
                                    failNumber.append(serverInfo.sortOrder).append(",");
                                }
                            }
                            if (!isSubmit) {
                                // This is reached only when a number was appended, so a trailing
                                // comma is always present.
                                failNumber.deleteCharAt(failNumber.length() - 1);
                                failNumber.append("题没有做完.");
                                Toast.makeText(FangZhengRiskCheckActivity.this, failNumber.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            StringBuilder rows = new StringBuilder();
                            rows.replace(0, rows.length(), "");
                            // The answers are joined as "sortOrder:answer;" in list order, for
                            // example "1:2;2:4;3:1;", and passed to submitAnswers.
                            for (ServerInfo serverInfo : questions) {
                                if (!"last_item".equals(serverInfo.title)) {
                                    rows.append(serverInfo.sortOrder).append(":").append(serverInfo.url).append(";");
                                }
                            }
                            Log.d(TAG, "onClick: " + rows.toString());
                            submitAnswers(rows.toString());
                        }
                    });
                }
            }

            public void bind(ServerInfo item) {
                this.item = item;
                // The sentinel row has nothing to fill.
                if ("last_item".equals(this.item.title)) {
                    return;
                }

                List<String> labels = item.labels;
                titleView.setText(item.title);

                // Buttons are added only to an empty group, tagged 1 upward, so the first label
                // gets tag 1.
                if (optionGroup.getChildCount() <= 0) {
                    for (int i = 0; i < labels.size(); i++) {
                        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                        radioButton.setTag(i + 1);
                        optionGroup.addView(radioButton);
                        radioButton.setText(labels.get(i));
                    }
                }

                // A saved answer is restored by parsing url as an integer and checking the button
                // at that index minus 1. When url is empty, no button is changed.
                for (int i = 0; i < labels.size(); i++) {
                    RadioButton radioButton = (RadioButton) optionGroup.getChildAt(i);
                    if (!TextUtils.isEmpty(item.url) && Integer.valueOf(item.url) == i + 1) {
                        radioButton.setChecked(true);
                        break;
                    }
                }
            }
        }
    }
}
