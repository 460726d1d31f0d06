/*
 * Runs a risk-assessment questionnaire screen. On start it loads the questions, then their answer
 * options, then the paper title, and each step sends the next request from the previous reply in
 * processMessage. The "from_where" extra chooses which of two trading connections and accounts
 * every request uses. Questions live in one shared list of ServerInfo records, which the adapter
 * shows as radio or checkbox groups followed by a submit row. Submitting checks for unanswered
 * questions, asks for confirmation, then sends a single encoded answer string. A reply with arg1
 * 34 opens a result dialog that either clears the answers for another try or closes with
 * RESULT_OK.
 */
package com.sellalia.ui.guangzhou.sdx;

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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.ServerInfo;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 风险评测
 */

public class GuangZhouRiskCheckActivity extends BaseActivity {

    /**
     * The tag is taken from RiskCheckActivity, so this screen's log lines appear under that
     * class's simple name.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    /**
     * Sent as the value field of every request this screen makes.
     */
    private String tradeType = "1";
    /**
     * A value of 1 selects the qq connection and account; any other value, including the default 0
     * when the extra is absent, selects gp.
     */
    private int fromWhere;

    /**
     * Filled on the arg1 36 reply; options are appended on arg1 37. The adapter holds this same
     * list and appends a "last_item" sentinel to it.
     */
    private List<ServerInfo> questions = new ArrayList<>();

    RecyclerView recyclerView;
    /**
     * Stays null until the paper reply arrives with at least one question.
     */
    private GuangZhouRiskCheckActivity.RiskQuestionAdapter adapter;

    private TextView titleView;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initView's findViewById calls depend on this layout having been set.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(v -> goBack());

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No spare question rows (view type 0) are kept in the pool, so a row's dynamically added
        // buttons are not handed to a different question.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = (TextView) findViewById(R.id.tv_title);

        // Loading starts only when the intent carries extras; otherwise the list stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // fromWhere must be set before requestQuestions, because that method reads it to
                // pick the connection.
                fromWhere = bundle.getInt("from_where");
                requestQuestions(tradeType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initLogic() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Result code 101 marks leaving by back or by an error message, unlike the RESULT_OK set
        // when the result dialog is cancelled.
        setResult(101);
        finish();
    }

    @Override
    public void processMessage(Message msg) {
        // What 100 carries a table reply whose arg1 names the step: 36 questions, 37 options, 39
        // paper, 34 assessment result.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 34) {// 风险测评
                    // Field 559 of the result table is passed unchanged to the dialog.
                    String pzValue = ((RecordTable2) msg.obj).getString(559);
                    showRiskTestDialog(pzValue);//风险评测显示

                } else if (msg.arg1 == 36) {//获取题库信息
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;

                    // The list is cleared so a repeated question reply does not duplicate entries.
                    questions.clear();
                    for (int i = 0; i < table.size(); i++) {
                        // The return value is discarded, and the reads below pass only field keys,
                        // never the row index i.
                        table.getTailInt(i);
                        int id = table.getInt(682);//题目id
                        String title = table.getString(685);//题目标题
                        int level = table.getInt(683);//只能单选多选的定义， 1多选，0单选

                        ServerInfo info = new ServerInfo();
                        info.code = id;
                        // The 1-based position is used in the title prefix, in the unanswered
                        // warning and in the submitted string; the third row gets sortOrder 3 and
                        // a title starting "3、".
                        info.sortOrder = i + 1;
                        info.level = level;// 1多选, 0单选
                        info.title = info.sortOrder + "、" + title;

                        questions.add(info);
                    }


                    // requestAnswers sends queryAnswers, and its reply arrives as arg1 37.
                    requestAnswers(tradeType);

                } else if (msg.arg1 == 37) {//取答案信息
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;

                    for (int i = 0; i < table.size(); i++) {
                        table.getTailInt(i);
                        String title = table.getString(687);//题目选项
                        int quesid = table.getInt(682);//题目ID


                        // Options are matched to questions by id. An option whose id matches no
                        // question is dropped, and arrival order fixes its option number.
                        ServerInfo info = ServerInfo.findByCode(quesid, questions);
                        if (info != null) {
                            info.labels.add(title);
                        }
                    }


                    // requestPaper sends queryPaper, and its reply arrives as arg1 39.
                    requestPaper(tradeType);

                } else if (msg.arg1 == 39) { // 获取试卷信息
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = ((RecordTable2) msg.obj);

                    String title = table.getString(693);//试卷标题

                    titleView.setText(title);

                    // The adapter constructor appends the sentinel to this same list, so the
                    // activity's questions then include it too.
                    if (questions != null && questions.size() > 0) {
                        adapter = new RiskQuestionAdapter(this, questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;

            case 102:
                // Only String payloads are shown; any other payload is ignored and the screen
                // stays open.
                if (msg.obj instanceof String) {
                    String str = msg.obj.toString();
                    Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                    goBack();
                }
                break;
        }
    }

    /**
     * 风险评测
     */
    private void showRiskTestDialog(String pzValue) {
        RiskTestDialog dialog = RiskTestDialog.newInstance(pzValue);
        dialog.setListener(new RiskTestDialog.RiskTestListener() {
            @Override
            public void onConfirm() {
                // Confirming keeps the screen open with cleared answers so the test can be
                // retaken.
                clearAnswers();
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Single-choice answers are cleared by blanking url, and multi-choice answers by emptying ids.
     * notifyDataSetChanged then rebinds the rows, and bind unchecks the buttons. If adapter is
     * still null, the NullPointerException is caught and the screen closes.
     */
    private void clearAnswers() {
        try {
            for (ServerInfo temp : adapter.questions) {
                temp.url = "";

                if (temp.level == 1) {
                    temp.ids.clear();
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }

    }

    /**
     * 获取风险测试信息
     */
    private void requestQuestions(String tradeType) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.value = tradeType;// 1
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);

            fieldSet.code = mApp.qqAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.qqAccountInfo.basicInfo.tradePassword;
            mApp.mTradeqqNet.queryQuestions(fieldSet);
        } else {
            mApp.mTradegpNet.setHandler(handler);

            fieldSet.code = mApp.gpAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.gpAccountInfo.basicInfo.tradePassword;
            mApp.mTradegpNet.queryQuestions(fieldSet);
        }
    }

    /**
     * Same connection choice and credentials as requestQuestions; only the query sent differs.
     */
    private void requestAnswers(String tradeType) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.value = tradeType;// 1
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);

            fieldSet.code = mApp.qqAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.qqAccountInfo.basicInfo.tradePassword;
            mApp.mTradeqqNet.queryAnswers(fieldSet);
        } else {
            mApp.mTradegpNet.setHandler(handler);

            fieldSet.code = mApp.gpAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.gpAccountInfo.basicInfo.tradePassword;
            mApp.mTradegpNet.queryAnswers(fieldSet);
        }
    }

    /**
     * Follows the same pattern; its reply, arg1 39, fills the title and creates the adapter.
     */
    private void requestPaper(String tradeType) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.value = tradeType;// 1
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);

            fieldSet.code = mApp.qqAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.qqAccountInfo.basicInfo.tradePassword;
            mApp.mTradeqqNet.queryPaper(fieldSet);
        } else {
            mApp.mTradegpNet.setHandler(handler);

            fieldSet.code = mApp.gpAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.gpAccountInfo.basicInfo.tradePassword;
            mApp.mTradegpNet.queryPaper(fieldSet);
        }
    }

    /**
     * The encoded answers travel in remark, and the rest of the request is built as in the query
     * methods.
     */
    private void submitAnswers(String answerSet) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.value = tradeType;// 1
        fieldSet.remark = answerSet;
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);

            fieldSet.code = mApp.qqAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.qqAccountInfo.basicInfo.tradePassword;
            mApp.mTradeqqNet.sendAnswers(fieldSet);
        } else {
            mApp.mTradegpNet.setHandler(handler);

            fieldSet.code = mApp.gpAccountInfo.basicInfo.accountId;
            fieldSet.name = mApp.gpAccountInfo.basicInfo.tradePassword;
            mApp.mTradegpNet.sendAnswers(fieldSet);
        }
    }


    /**
     * Shows one row per question and a final submit row, reading and writing answer state directly
     * on the shared ServerInfo records.
     */
    private class RiskQuestionAdapter extends RecyclerView.Adapter<GuangZhouRiskCheckActivity.RiskQuestionAdapter.QuestionHolder> {

        private List<ServerInfo> questions;
        private Context context;

        /**
         * The passed list is changed in place by appending a sentinel titled "last_item", which
         * becomes the submit row.
         */
        public RiskQuestionAdapter(Context context, List<ServerInfo> list) {
            this.context = context;
            this.questions = list;

            ServerInfo info = new ServerInfo();
            info.title = "last_item";
            questions.add(info);
        }

        @Override
        public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 inflates a question row, and type 1 inflates the submit-button row.
            View view = getLayoutInflater().inflate(viewType == 0 ? R.layout.activity_rise_check_item :
                    R.layout.activity_rise_check_button_item, parent, false);
            return new QuestionHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(QuestionHolder holder, int position) {
            holder.bind(questions.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position, the sentinel, gets the submit type.
            if (position == questions.size() - 1) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        class QuestionHolder extends RecyclerView.ViewHolder {
            private RadioGroup radioGroup;
            private LinearLayout checkboxContainer;
            private LayoutInflater inflater = getLayoutInflater();

            private TextView lastDivideView;

            private TextView questionTitleView;
            private ServerInfo question;

            /**
             * Only question rows look up the title, radio group and checkbox container, so those
             * fields stay null in the submit row.
             */
            QuestionHolder(View view, int viewType) {
                super(view);

                lastDivideView = (TextView) itemView.findViewById(R.id.tv_last_divide);

                if (viewType == 0) {
                    questionTitleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    checkboxContainer = (LinearLayout) itemView.findViewById(R.id.line_multiple_choose);


                    // Stores the checked button's tag, its 1-based option number, as a string in
                    // question.url. The null check covers changes made before the first bind.
                    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                        if (question != null) {
                            RadioButton temp = (RadioButton) group.findViewById(checkedId);
                            question.url = String.valueOf(temp.getTag());
                            Log.d(TAG, "onCheckedChanged: answer = " + question.url);
                        }
                    });
                } else {
                    // Clicking builds either a list of unanswered questions or the encoded answer
                    // string, reusing one StringBuilder for both.
                    itemView.findViewById(R.id.button_submit).setOnClickListener(v -> {
                        StringBuilder builder = new StringBuilder();
                        builder.append("您还有第");
                        boolean pass = true;
                        for (ServerInfo info : questions) {
                            if (info.level == 0) {
                                // The sentinel is skipped by title, so it never counts as
                                // unanswered.
                                if (TextUtils.isEmpty(info.url) && !"last_item".equals(info.title)) {
                                    pass = false;
                                    builder.append(info.sortOrder);
                                    builder.append(",");
                                }
                            } else if (info.level == 1) {
                                if (!"last_item".equals(info.title)) {
                                    if (info.ids.size() <= 0) {
                                        pass = false;
                                        builder.append(info.sortOrder);
                                        builder.append(",");
                                    }
                                }
                            }
                        }

                        if (!pass) {
                            // Removes the trailing comma. If questions 2 and 5 are unanswered, the
                            // toast reads "您还有第2,5题没有做完.".
                            builder.deleteCharAt(builder.length() - 1);
                            builder.append("题没有做完.");
                            Toast.makeText(GuangZhouRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        DialogUtils dialog;
                        try {
                            dialog = new DialogUtils(GuangZhouRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                            dialog.setonClick(new IClickCallBack() {
                                @Override
                                public void onClickOk() {
                                    // The builder still holds the warning prefix, so it is emptied
                                    // before encoding.
                                    builder.replace(0, builder.length(), "");
                                    // Each answered question adds "sortOrder:answer;". If question
                                    // 1 picked option 2 and question 2 ticked boxes 1 then 3, the
                                    // result is "1:2;2:1,3;". Multi-choice ids keep their click
                                    // order.
                                    for (ServerInfo info : questions) {
                                        if (!"last_item".equals(info.title)) {
                                            builder.append(info.sortOrder);
                                            builder.append(":");

                                            if (info.level == 0) {
                                                builder.append(info.url);
                                            } else if (info.level == 1) {
                                                for (int index = 0; index < info.ids.size(); index++) {
                                                    int id = info.ids.get(index);
                                                    if (index == info.ids.size() - 1) {
                                                        builder.append(id);
                                                    } else {
                                                        builder.append(id);
                                                        builder.append(",");
                                                    }
                                                }
                                            }

                                            builder.append(";");
                                        }
                                    }

                                    Log.d(TAG, "onClick: " + builder.toString());
                                    submitAnswers(builder.toString());
                                }

                                @Override
                                public void onClickCancel() {

                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }


            /**
             * Sets the row's current question, builds its option widgets, then restores the
             * checked state from url or ids.
             */
            public void bind(ServerInfo info) {
                question = info;

                if (!"last_item".equals(question.title)) {
                    lastDivideView.setVisibility(View.VISIBLE);

                    List<String> labels = info.labels;
                    questionTitleView.setText(info.title);
                    if (info.level == 0) { // 单选
                        // Radio buttons are created only while the group is empty. They are tagged
                        // 1 to n, matching the number stored in url.
                        if (radioGroup.getChildCount() <= 0) {
                            for (int i = 0; i < labels.size(); i++) {
                                RadioButton rb = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                                rb.setTag(i + 1);
                                radioGroup.addView(rb);
                                rb.setText(labels.get(i));
                            }
                        }
                    } else if (info.level == 1) { // 多选
                        for (int i = 0; i < labels.size(); i++) {
                            // Each box is inflated with radioGroup as the layout parent but added
                            // to checkboxContainer. Its tag, 1 to n, is the number kept in ids.
                            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Guards clicks on a box whose tag is not yet set.
                                    if (checkBox.getTag() == null) {
                                        return;
                                    }
                                    int itemId = Integer.valueOf(checkBox.getTag().toString());// itemId

                                    if (checkBox.isChecked()) {
                                        info.ids.add(itemId);
                                    } else {
                                        try {
                                            // The cast to Integer makes this remove the value
                                            // itemId, not the element at that index.
                                            info.ids.remove((Integer) itemId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);
                            checkboxContainer.addView(checkBox);
                            checkBox.setText(labels.get(i));
                        }
                    }

                    // When url is "2", only the second button is checked; when url is empty, every
                    // button is unchecked.
                    if (info.level == 0) {
                        for (int i = 0; i < labels.size(); i++) {
                            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);

                            if (!TextUtils.isEmpty(info.url)) {
                                int temp = Integer.valueOf(info.url);
                                if (temp == i + 1) {
                                    radioButton.setChecked(true);
                                }
                            } else {
                                radioButton.setChecked(false);
                            }
                        }
                    } else if (info.level == 1) {
                        for (Integer pos : info.ids) {
                            // Ids are 1-based, so id 3 maps to child index 2.
                            CheckBox checkBox = (CheckBox) checkboxContainer.getChildAt(pos - 1);
                            checkBox.setChecked(true);
                        }
                        if (info.ids.size() == 0) {
                            int size = checkboxContainer.getChildCount() - 1;
                            for (int i = 0; i < size; i++) {
                                CheckBox checkBox = (CheckBox) checkboxContainer.getChildAt(i);
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }

}
