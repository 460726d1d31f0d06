/*
 * Shows a risk-assessment questionnaire, records the user's answers and submits them over one of
 * two trading connections, chosen once from the launching intent. Loading is a chain of replies
 * handled in processMessage: the question list arrives first, then the answer labels, then the
 * paper title, and only then is the adapter built. Answers live on the shared ServerInfo objects:
 * url holds the single-choice pick and ids holds the multi-choice picks. The view holders write
 * these fields as the user taps, and the submit row reads them back to check completeness and
 * build the answer string. A reply carrying server text opens a dialog that either clears all
 * answers for another attempt or closes the screen.
 */
package com.sellalia.ui.minsheng.sdx;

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
import java.util.Iterator;
import java.util.List;

/**
 * 风险提示页面
 */
public class MinShengRiskCheckActivity extends BaseActivity {
    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;

    /**
     * Created only when the paper-title reply arrives with at least one question loaded, so it
     * stays null until the whole load chain has finished.
     */
    private MinShengRiskCheckActivity.QuestionAdapter adapter;

    private int fromWhere;//1：使用 qq 交易连接，其它：使用 gp 交易连接
    /**
     * Sent as the value of every request here (questions, answers, paper and submission), so all
     * four refer to the same exam.
     */
    private String examType = "1";
    /**
     * This is the same list object the adapter later holds, so the trailing "last_item" entry the
     * adapter appends also appears here until the next question reply clears it.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    private TextView titleView;

    @Override
    protected void initLayout() {
    }

    /**
     * setContentView is called here, not in initLayout, so the views exist before initView looks
     * them up.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    /**
     * Back navigation and the on-screen back button both set result 288, so the caller gets one
     * value for leaving without submitting.
     */
    @Override
    public void onBackPressed() {
        setResult(288);
        super.onBackPressed();
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(288);
                finish();
            }
        });
        // The pool for view type 0 (question rows) is set to zero below. bindQuestion adds option
        // views into a holder's own layouts, so a pooled holder reused for another question would
        // still carry the previous question's options.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //将类型0的复用池大小置零
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        titleView = (TextView) findViewById(R.id.tv_title);
        // With no extras, fromWhere keeps its default of 0 (the gp branch) and no questions are
        // requested, so the list stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                fromWhere = bundle.getInt("from_where");
                requestQuestions(examType);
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

    /**
     * Messages with what 100 are successful trade replies, and arg1 says which request answered.
     * Messages with what 102 carry an error text to show before the screen closes.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                // For arg1 34 the reply table's text under field 559 is shown in the risk dialog,
                // where the user can retake the test or leave.
                if (msg.arg1 == 34) {
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String errInfo = table.getString(559);
                    showRiskDialog(errInfo);
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    // Clearing first means a repeated question reply rebuilds the list from
                    // scratch instead of appending duplicates.
                    this.questions.clear();
                    // getTailInt(i) is called with each row index before that row's fields are
                    // read, since the field reads themselves take no row argument.
                    for (int i = 0, nCount = table.size(); i < nCount; i++) {
                        table.getTailInt(i);
                        int questCode = table.getInt(682);
                        String questName = table.getString(685);
                        int questLevel = table.getInt(683);
                        ServerInfo question = new ServerInfo();
                        question.code = questCode;
                        // sortOrder is 1-based and is used both in the visible title and as the
                        // key in the submitted string. For example, the third row becomes
                        // sortOrder 3 with a title like "3、" followed by the question text.
                        question.sortOrder = i + 1;
                        question.level = questLevel;
                        question.title = question.sortOrder + "、" + questName;
                        this.questions.add(question);
                    }
                    // The exam loads in a chain: questions (36), then answers (37), then the title
                    // (39). Each reply triggers the next request, and the adapter is created only
                    // at the last step, once every question has its labels.
                    requestAnswers(examType);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row names its question by code, and labels are appended in reply
                    // order. Their positions, counted from 1, become the option tags and so the
                    // values that get submitted.
                    RecordTable2 table = (RecordTable2) msg.obj;
                    for (int i = 0, nCount = table.size(); i < nCount; i++) {
                        table.getTailInt(i);
                        String answer = table.getString(687);
                        int questId = table.getInt(682);
                        ServerInfo question = ServerInfo.findByCode(questId, questions);
                        // An answer whose code matches no loaded question is dropped.
                        if (question != null) {
                            question.labels.add(answer);
                        }
                    }
                    requestPaper(examType);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String titleName = table.getString(693);
                    titleView.setText(titleName);
                    // The adapter is built only when questions exist. An empty exam shows the
                    // title with no rows and no submit button.
                    if (questions != null && questions.size() > 0) {
                        adapter = new QuestionAdapter(this, questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }
            break;
            case 102: {
                // Only a String payload shows the toast and closes the screen; any other payload
                // is ignored.
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    this.finish();
                }
            }
            break;
        }
    }

    /**
     * 弹出交易返回的信息
     */
    private void showRiskDialog(String errInfo) {
        RiskTestDialog dialog = RiskTestDialog.newInstance(errInfo);
        dialog.setListener(new RiskTestDialog.RiskTestListener() {
            @Override
            public void onConfirm() {
                // Confirm keeps the screen open with every answer reset, so the user can answer
                // again.
                clearAnswers();
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                finish();
                // Result -1 equals Activity.RESULT_OK, the code this exit reports to the caller.
                setResult(-1);
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * If the dialog appears before the adapter exists, the adapter access throws, the exception is
     * caught, and the screen closes instead.
     */
    private void clearAnswers() {
        try {
            //重置视图上的数据
            for (ServerInfo question : this.adapter.questions) {
                question.url = "";
                if (question.level == 1) {
                    question.ids.clear();
                }
            }
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Every request method follows the same pattern: it points the chosen connection at this
     * activity's handler, fills in the account id and trade password for that connection, and
     * sends. The reply then arrives in processMessage.
     */
    private void requestQuestions(String examType) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = examType;
        // fromWhere picks the connection and its matching account info, and the two are never
        // mixed within one request.
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryQuestions(accountRequest);
        } else {
            app.mTradegpNet.setHandler(handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryQuestions(accountRequest);
        }
    }

    /**
     * Sent from the question-list reply, so labels are attached only after the question objects
     * exist.
     */
    private void requestAnswers(String examType) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = examType;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryAnswers(accountRequest);
        } else {
            app.mTradegpNet.setHandler(handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryAnswers(accountRequest);
        }
    }

    /**
     * Sent from the answer reply. Its own reply is the final step that sets the title and builds
     * the adapter.
     */
    private void requestPaper(String examType) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = examType;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryPaper(accountRequest);
        } else {
            app.mTradegpNet.setHandler(handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryPaper(accountRequest);
        }
    }

    /**
     * 提交答案
     */
    private void submitAnswers(String answerParam) {
        // The answer string travels in remark, and the exam type goes in value as in the load
        // requests.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = examType;
        accountRequest.remark = answerParam;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendAnswers(accountRequest);
        } else {
            app.mTradegpNet.setHandler(handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.sendAnswers(accountRequest);
        }
    }

    /**
     * Adds a final "last_item" row after the questions. That row gets view type 1 and holds the
     * submit button, while every other row is type 0.
     */
    private class QuestionAdapter extends RecyclerView.Adapter {
        private List<ServerInfo> questions;
        private Context context;

        public QuestionAdapter(Context context, List<ServerInfo> questions) {
            this.context = context;
            this.questions = questions;
            // This entry is added to the list passed in, which is the activity's list, so the
            // questions and the button row share one list and one item count.
            ServerInfo last = new ServerInfo();
            last.title = "last_item";
            this.questions.add(last);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * Type 0 inflates the question layout and type 1 the submit-button layout. The holder
         * constructor uses the same viewType to decide which views to look up.
         */
        public QuestionHolder createItemViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new QuestionHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            }
            return new QuestionHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((QuestionHolder) holder, position);
        }

        public void bindItemViewHolder(QuestionHolder holder, int position) {
            holder.bindQuestion(this.questions.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position is type 1. With three questions plus the button entry,
            // positions 0 to 2 are type 0 and position 3 is type 1.
            if (position != this.questions.size() - 1)
                return 0;
            return 1;
        }

        @Override
        public int getItemCount() {
            return this.questions.size();
        }

        /**
         * 自定义题目容器（ViewHolder）
         */
        class QuestionHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private LinearLayout multiChoiceLayout;
            /**
             * Question rows fill in titleView, radioGroup and multiChoiceLayout. Button rows leave
             * them null and never reach the code in bindQuestion that uses them, because the
             * "last_item" check returns first.
             */
            private LayoutInflater inflater = getLayoutInflater();
            private RadioGroup radioGroup;
            private ServerInfo question;

            QuestionHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == 0) {
                    titleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    multiChoiceLayout = (LinearLayout) itemView.findViewById(R.id.line_multiple_choose);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // question is null until bindQuestion has run, so checks made before
                            // binding are not recorded.
                            if (question != null) {
                                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                                // The radio button's tag is its 1-based option position, stored as
                                // a string. Choosing the second option stores "2".
                                question.url = String.valueOf(rb.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + question.url);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean result = true;
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("您还有第");
                            // Walks every entry and collects the sortOrder of each unanswered
                            // question. A single-choice question counts as unanswered when url is
                            // empty, and a multi-choice one when ids is empty. The "last_item"
                            // entry is skipped in both branches.
                            for (Iterator it = questions.iterator(); it.hasNext(); ) {
                                ServerInfo q = (ServerInfo) it.next();
                                if (q.level == 0) {
                                    if (!TextUtils.isEmpty(q.url)) continue;

                                    if (!"last_item".equals(q.title)) {
                                        stringBuilder.append(q.sortOrder);
                                        stringBuilder.append(",");
                                        result = false;
                                    }
                                } else if (q.level == 1) {
                                    if ("last_item".equals(q.title) || q.ids.size() > 0) continue;

                                    stringBuilder.append(q.sortOrder);
                                    stringBuilder.append(",");
                                    result = false;
                                }
                            }

                            if (!result) {
                                // result is false only after at least one number and comma were
                                // appended, so this removes the trailing comma. With questions 2
                                // and 5 unanswered, the message reads "您还有第2,5题没有做完.".
                                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                stringBuilder.append("题没有做完.");
                                Toast.makeText(MinShengRiskCheckActivity.this, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // The answer string is built inside onClickOk, so it reflects
                                    // the answers at the moment the user confirms, not when the
                                    // dialog opened.
                                    final StringBuilder builder = new StringBuilder();
                                    DialogUtils dialogUtils = new DialogUtils(MinShengRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                    dialogUtils.setonClick(new IClickCallBack() {
                                        @Override
                                        public void onClickOk() {
                                            // Emptied first because the same builder is reused
                                            // each time the confirm callback runs.
                                            builder.replace(0, builder.length(), ""); //clear
                                            for (Iterator<ServerInfo> iterator = questions.iterator(); iterator.hasNext(); ) {
                                                ServerInfo question = iterator.next();
                                                // Each question adds "sortOrder:answer;". A
                                                // single-choice answer is its url, and a
                                                // multi-choice answer is its ids joined by commas in
                                                // the order they were checked. For example, question
                                                // 1 with option 3 and question 2 with options 1 and
                                                // 4 give "1:3;2:1,4;".
                                                if (!"last_item".equals(question.title)) {
                                                    builder.append(question.sortOrder);
                                                    builder.append(":");
                                                    if (question.level == 0) {
                                                        builder.append(question.url);
                                                    } else if (question.level == 1) {
                                                        for (int i = 0; i < question.ids.size(); i++) {
                                                            int ans = question.ids.get(i);
                                                            if (i == question.ids.size() - 1) {
                                                                builder.append(ans);
                                                            } else {
                                                                builder.append(ans);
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
                                    dialogUtils.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            /**
             * Keeps a reference to the bound question so the listeners write into it, then builds
             * and restores the option widgets.
             */
            public void bindQuestion(ServerInfo question) {
                this.question = question;
                // The button row has no question widgets, so binding stops after recording the
                // entry.
                if ("last_item".equals(question.title)) return;
                List<String> labels = question.labels;
                titleView.setText(question.title);
                if (question.level == 0) {
                    // Radio buttons are added only when the group is still empty, so rebinding the
                    // same holder does not duplicate them.
                    if (radioGroup.getChildCount() <= 0) {
                        RadioButton rb;
                        for (int i = 0; i < labels.size(); i++) {
                            rb = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            rb.setTag(i + 1);
                            radioGroup.addView(rb);
                            rb.setText(labels.get(i));
                        }
                    }
                } else if (question.level == 1) {
                    // Check boxes are added on every bind of a multi-choice row. Each box's tag is
                    // its 1-based position and matches the value stored in ids.
                    for (int i = 0; i < labels.size(); i++) {
                        final CheckBox cb = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                        cb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps on a box without a tag are ignored, since there is no
                                // position to record.
                                if (cb.getTag() == null) return;
                                int id = Integer.valueOf(cb.getTag().toString());
                                if (cb.isChecked()) {
                                    question.ids.add(id);
                                } else {
                                    try {
                                        // Integer.valueOf makes this List.remove(Object), which
                                        // removes the value. A plain int would remove by index
                                        // instead and could take out the wrong entry or throw.
                                        question.ids.remove(Integer.valueOf(id));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        cb.setTag(i + 1);
                        multiChoiceLayout.addView(cb);
                        cb.setText(labels.get(i));
                    }
                }

                /** restore data */
                if (question.level == 0) {
                    // Checks the button whose 1-based position equals the stored url. With url
                    // "2", only child index 1 is checked. An empty url unchecks every button,
                    // which is how a reset from clearAnswers appears.
                    for (int i = 0; i < labels.size(); i++) {
                        RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(question.url)) {
                            if (Integer.valueOf(question.url) == (i + 1)) {
                                rb.setChecked(true);
                            }
                        } else {
                            rb.setChecked(false);
                        }
                    }
                } else if (question.level == 1) {
                    for (Integer id : question.ids) {
                        // Stored ids are 1-based positions, so id 3 re-checks the child at index
                        // 2.
                        CheckBox cb = (CheckBox) multiChoiceLayout.getChildAt(id - 1);
                        cb.setChecked(true);
                    }
                    if (question.ids.size() == 0) {
                        // With no stored picks the boxes are unchecked, but the loop bound is the
                        // child count minus one, so the last child is left as it is.
                        for (int i = 0, len = multiChoiceLayout.getChildCount() - 1; i < len; i++) {
                            CheckBox cb = (CheckBox) multiChoiceLayout.getChildAt(i);
                            cb.setChecked(false);
                        }
                    }
                }
            }

        }
    }
}
