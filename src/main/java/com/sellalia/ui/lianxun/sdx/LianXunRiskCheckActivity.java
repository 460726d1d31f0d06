/*
 * Runs a risk-assessment questionnaire for one of two trading accounts and then has the user sign
 * its result. On start it asks for the questions, then their answer choices, then the paper title,
 * and each request is sent from the handler branch for the reply before it. The questions show in
 * a RecyclerView that ends in a submit row, which checks that every question is answered, packs
 * the answers into one string and sends it. An assessment reply fills checkInfo and opens a policy
 * dialog, then a confirm dialog whose OK sends the signature and the confirmation and closes the
 * screen. fromWhere picks the account and network object for every request.
 */
package com.sellalia.ui.lianxun.sdx;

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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.RiskCheckInfo;
import com.sellalia.common.bean.StringRecord;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LianXunMultipleContentDialogFragment;
import com.sellalia.login.ServerInfo;
import com.sellalia.sdx.RiskCheckActivity;

import java.util.ArrayList;
import java.util.List;

public class LianXunRiskCheckActivity extends BaseActivity {
    /**
     * The log tag is taken from RiskCheckActivity, so this screen's log lines appear under that
     * class's simple name.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;
    private TextView titleView;
    private QuestionAdapter adapter;
    /**
     * A value of 1 selects qqAccountInfo and mTradeqqNet for every request and signing record; any
     * other value selects gpAccountInfo and mTradegpNet.
     */
    private int fromWhere;
    /**
     * Sent as the value of every question, answer, paper and submit request; replaced by the
     * protical_index extra when the screen is opened with extras.
     */
    private String protocolIndex = "1";//默认用1
    /**
     * Filled by the question reply, given choice labels by the answer reply, then handed to the
     * adapter, which appends a last_item sentinel to this same list.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    /**
     * Collects the assessment result and signing data written by parseCheckInfo, plus the
     * submitted answer string; both dialogs read from it.
     */
    private RiskCheckInfo checkInfo = new RiskCheckInfo();

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    //返回事件
    public void goBack() {
        // Every cancel button, the back arrow and the back key end here with 272; only the confirm
        // dialog's OK leaves through finishConfirmed with 273.
        setResult(272);
        finish();
    }

    public void finishConfirmed() {
        setResult(273);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Question rows (view type 0) are not kept in the recycled pool, because bindQuestion
        // fills a row's radio group only while it is empty, so a pooled row would still hold
        // another question's buttons.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        titleView = findViewById(R.id.tv_title);

        // Without extras no request is sent, so the title and list stay empty and no submit row
        // appears.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                fromWhere = extras.getInt("from_where");
                protocolIndex = extras.getString("protical_index", "1");
                // Starts the loading chain: the question reply requests answers, the answer reply
                // requests the paper, and the paper reply builds the list.
                requestQuestionList(protocolIndex);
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
    public void processMessage(Message msg) {
        // Only what 100 is handled; arg1 tells the branches apart, and each branch either moves
        // the loading chain on or moves the signing flow on.
        if (msg.what == 100) {
            // This branch skips the policy dialog and goes straight to the signing confirmation
            // with freshly parsed data.
            if (msg.arg1 == 6) {
                dismissLoading();
                parseCheckInfo((RecordTable2) msg.obj);
                showConfirmDialog(getString(R.string.lianxun_txt_confirm_title), checkInfo.riskContent, checkInfo.riskDetail, checkInfo.signDate);
            } else if (msg.arg1 == 34) {
                // Stores an assessment result and the TA flag on the selected account;
                // showConfirmDialog later turns that flag into the signing record's market value.
                RecordTable2 response = (RecordTable2) msg.obj;
                String code = response.getString(559);//评估结果代码
                String name = response.getString(1925);//评估信息标题
                parseCheckInfo(response);
                if (fromWhere == 1) {
                    // isTa becomes true only when field 1930 is exactly "0"; any other value gives
                    // false.
                    app.qqAccountInfo.basicInfo.isTa = "0".equals(response.getString(1930));//是否是TA
                } else {
                    app.gpAccountInfo.basicInfo.isTa = "0".equals(response.getString(1930));//是否是TA
                }
                checkInfo.resultCode = code;
                checkInfo.riskTitle = name;
                showPolicyDialog();
            } else if (msg.arg1 == 36) {
                Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                RecordTable2 response = (RecordTable2) msg.obj;
                // Cleared so that a repeated question reply replaces the list instead of appending
                // to it.
                questions.clear();
                for (int i = 0, count = response.size(); i < count; ++i) {
                    // getTailInt is called with each row index before that row's fields are read;
                    // its return value is not used.
                    response.getTailInt(i);
                    int code = response.getInt(682);
                    String content = response.getString(685);
                    int questionType = response.getInt(683);
                    ServerInfo info = new ServerInfo();
                    info.code = code;
                    // sortOrder is the 1-based display number and also the key in the submitted
                    // answer string, so the third row gets a title of "3、" followed by its text.
                    info.sortOrder = i + 1;
                    // The adapter treats level 0 as single choice and level 1 as multiple choice.
                    info.level = questionType;
                    info.title = info.sortOrder + "、" + content;
                    questions.add(info);
                }
                requestAnswerList(protocolIndex);
            } else if (msg.arg1 == 37) {
                Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                RecordTable2 response = (RecordTable2) msg.obj;
                // Choices are matched to questions by the shared field 682, and a choice whose
                // code matches no question is dropped. Labels keep their arrival order, which
                // fixes each choice's 1-based tag.
                for (int i = 0, count = response.size(); i < count; ++i) {
                    response.getTailInt(i);
                    String content = response.getString(687);
                    int questionCode = response.getInt(682);
                    ServerInfo info = ServerInfo.findByCode(questionCode, questions);
                    if (info != null) {
                        info.labels.add(content);
                    }
                }
                requestPaperInfo(protocolIndex);
            } else if (msg.arg1 == 39) {
                Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                RecordTable2 response = (RecordTable2) msg.obj;
                String content = response.getString(693);
                titleView.setText(content);
                // With no questions the adapter is never created, so no submit row is shown.
                if (questions == null || questions.size() <= 0) {
                    return;
                }
                adapter = new QuestionAdapter(this, questions);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Overwrites checkInfo from an assessment reply; riskContent is fields 1926 and 1927 joined
     * with no separator.
     */
    private void parseCheckInfo(RecordTable2 response) {
        checkInfo.resultCode = response.getString(559);//评估结果代码
        checkInfo.riskTitle = response.getString(1925);//风险警示title
        checkInfo.riskContent = response.getString(1926) + response.getString(1927);//风险警示内容
        String string = response.getString(1929);
        // riskDetail is replaced only by a non-empty value, with CR and LF removed; an empty field
        // leaves the previous detail in place.
        if (!TextUtils.isEmpty(string)) {
            checkInfo.riskDetail = string.replace("\r", "").replace("\n", "");
        }
        checkInfo.signDate = response.getString(1169);//签署日期
        checkInfo.paperId = response.getString(696);//试卷id
        checkInfo.paperVersion = response.getString(1165);//试卷版本号
    }

    private void showPolicyDialog() {
        // First of the two dialogs after an assessment: OK opens the signing confirmation and
        // cancel closes the screen.
        LianXunMultipleContentDialogFragment dialogFragment =
                LianXunMultipleContentDialogFragment.newInstance(checkInfo.riskTitle, checkInfo.resultCode,
                        getString(R.string.lianxun_txt_policy_one), new IClickCallBack() {
                            @Override
                            public void onClickOk() {
                                showConfirmDialog(getString(R.string.lianxun_txt_confirm_title), checkInfo.riskContent, checkInfo.riskDetail, checkInfo.signDate);
                            }

                            @Override
                            public void onClickCancel() {
                                goBack();
                            }
                        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    private void showConfirmDialog(String title, String content, String detail, String signDate) {
        // OK builds the signing record and sends it with the confirmation request, then finishes
        // with 273 right away, without waiting for either reply.
        LianXunMultipleContentDialogFragment dialogFragment =
                LianXunMultipleContentDialogFragment.newInstance(title, content,
                        getString(R.string.lianxun_txt_policy_one), new IClickCallBack() {
                            @Override
                            public void onClickOk() {
                                StringRecord record = new StringRecord();
                                // The record's name carries the detail passed in, which both
                                // callers take from checkInfo.riskDetail.
                                record.code = "y";
                                record.name = detail;
                                if (fromWhere == 1) {
                                    // market is "0" for a TA account and "1" otherwise, following
                                    // the isTa flag set by the assessment reply.
                                    record.market = app.qqAccountInfo.basicInfo.isTa ? "0" : "1";
                                    record.value = app.qqAccountInfo.basicInfo.accountId;
                                    record.remark = app.qqAccountInfo.basicInfo.tradePassword;
                                } else {
                                    record.market = app.gpAccountInfo.basicInfo.isTa ? "0" : "1";
                                    record.value = app.gpAccountInfo.basicInfo.accountId;
                                    record.remark = app.gpAccountInfo.basicInfo.tradePassword;
                                }
                                sendRiskAnswer(record);
                                sendConfirmRequest();
                                finishConfirmed();
                            }

                            @Override
                            public void onClickCancel() {
                                goBack();
                            }
                        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    //风险声明告知书确认请求
    private void sendConfirmRequest() {
        // Uses the same account credentials as the other requests, with the fixed value in place
        // of protocolIndex.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest cmdInfo = new AccountRequest();
        cmdInfo.value = "5";//固定为5
        if (fromWhere == 1) {
            // As in every request method here, the handler is set on the chosen network object
            // before sending, so its reply reaches this screen's processMessage branches.
            app.mTradeqqNet.setHandler(handler);
            cmdInfo.code = app.qqAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.confirmAnswers(cmdInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            cmdInfo.code = app.gpAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.confirmAnswers(cmdInfo);
        }
    }

    //答案提交
    private void submitAnswers(String answers) {
        // Sends the answer string built by the submit row, under the same protocolIndex as the
        // question list.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest cmdInfo = new AccountRequest();
        cmdInfo.value = protocolIndex;//协议index
        cmdInfo.remark = answers;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            cmdInfo.code = app.qqAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendAnswers(cmdInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            cmdInfo.code = app.gpAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.sendAnswers(cmdInfo);
        }
    }

    /**
     * Sends the prepared StringRecord through TradeRequests on the network object that matches
     * fromWhere.
     */
    private void sendRiskAnswer(StringRecord record) {
        QlMobileApp app = QlMobileApp.getInstance();
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            TradeRequests.sendRiskSign(app.mTradeqqNet, record);
        } else {
            app.mTradegpNet.setHandler(handler);
            TradeRequests.sendRiskSign(app.mTradegpNet, record);
        }
    }

    /**
     * @param index 默认为1
     */
    private void requestQuestionList(String index) {
        // Its reply is the arg1 36 branch, which then calls requestAnswerList.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest cmdInfo = new AccountRequest();
        cmdInfo.value = index;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            cmdInfo.code = app.qqAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryQuestions(cmdInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            cmdInfo.code = app.gpAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryQuestions(cmdInfo);
        }
    }

    /**
     * @param index 默认为1
     */
    private void requestAnswerList(String index) {
        // Its reply is the arg1 37 branch, which needs the question list already filled so that
        // each choice can find its question.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest cmdInfo = new AccountRequest();
        cmdInfo.value = index;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            cmdInfo.code = app.qqAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryAnswers(cmdInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            cmdInfo.code = app.gpAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryAnswers(cmdInfo);
        }
    }

    /**
     * @param index 默认为1
     */
    private void requestPaperInfo(String index) {
        // Its reply is the arg1 39 branch, the last step, which sets the title and attaches the
        // adapter.
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest cmdInfo = new AccountRequest();
        cmdInfo.value = index;//PROTOCOL_INDEX
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            cmdInfo.code = app.qqAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryPaper(cmdInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            cmdInfo.code = app.gpAccountInfo.basicInfo.accountId;
            cmdInfo.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryPaper(cmdInfo);
        }
    }

    /**
     * Shows one row per question followed by a submit row; the sentinel appended in the
     * constructor is what puts the button at the last position.
     */
    private class QuestionAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<ServerInfo> questions;

        public QuestionAdapter(Context context, List<ServerInfo> questions) {
            this.context = context;
            this.questions = questions;
            //加个最后一个（提交按钮）
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.title = "last_item";
            // This is the activity's own questions list, so the sentinel lands there too, and
            // every loop over it must skip the title last_item.
            this.questions.add(serverInfo);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((QuestionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public QuestionViewHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
        }

        public void bindHolder(QuestionViewHolder holder, int position) {
            holder.bindQuestion(questions.get(position));
        }

        @Override
        public int getItemViewType(int position) {//添加viewType ， 这样下面才知道是哪种Holder
            // With 5 questions plus the sentinel there are 6 items: position 5 returns 1 and gets
            // the button layout, and positions 0 to 4 return 0.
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

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private RadioGroup radioGroup;
            private LinearLayout checkBoxLayout;
            private LayoutInflater inflater = getLayoutInflater();
            /**
             * The question bound last; listeners write the user's choice into it, so answers live
             * in the ServerInfo objects and not in the views.
             */
            private ServerInfo question;

            QuestionViewHolder(View itemView, int logicType) {
                super(itemView);

                if (logicType == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    checkBoxLayout = itemView.findViewById(R.id.line_multiple_choose);

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // The checked button's tag, its 1-based choice number, is stored as a
                            // string in url, which the submit loop sends for single-choice
                            // questions.
                            if (question != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                question.url = String.valueOf(radioButton.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + question.url);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StringBuilder builder = new StringBuilder();

                            // Collects unanswered numbers: with questions 1 and 3 open the text
                            // grows to 您还有第1,3, and the trailing comma is deleted before the
                            // ending is added.
                            builder.append("您还有第");
                            boolean bAllComplete = true;
                            for (ServerInfo info : questions) {
                                // A single-choice question counts as answered once url is set, and
                                // a multiple-choice one once ids has an entry; other levels are
                                // not checked.
                                if (info.level == 0) {
                                    if (TextUtils.isEmpty(info.url) && !"last_item".equals(info.title)) {
                                        builder.append(info.sortOrder).append(",");
                                        bAllComplete = false;
                                    }
                                } else if (info.level == 1) {
                                    if ("last_item".equals(info.title)) {
                                        continue;
                                    }
                                    if (info.ids.size() <= 0) {
                                        builder.append(info.sortOrder).append(",");
                                        bAllComplete = false;
                                    }
                                }
                            }
                            if (!bAllComplete) {
                                builder.deleteCharAt(builder.length() - 1);
                                builder.append("题没有做完.");
                                Toast.makeText(LianXunRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                            } else {//收集问卷
                                try {
                                    // The builder is emptied and reused for the answer string.
                                    builder.replace(0, builder.length(), "");
                                    for (ServerInfo info : questions) {
                                        if ("last_item".equals(info.title)) {
                                            continue;
                                        }
                                        // Each question adds sortOrder:answer; and multiple
                                        // choices are comma-separated in the order they were
                                        // ticked, giving for example 1:2;2:1,3;3:4;.
                                        builder.append(info.sortOrder).append(":");
                                        if (info.level == 0) {
                                            builder.append(info.url);
                                        } else if (info.level == 1) {
                                            for (int j = 0; j < info.ids.size(); ++j) {
                                                int index = info.ids.get(j);
                                                if (j == info.ids.size() - 1) {
                                                    builder.append(index);
                                                } else {
                                                    builder.append(index).append(",");
                                                }
                                            }
                                        }
                                        builder.append(";");
                                    }
                                    Log.d(TAG, "onClick: " + builder.toString());
                                    checkInfo.answers = builder.toString();
                                    submitAnswers(checkInfo.answers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            public void bindQuestion(ServerInfo info) {
                // Set before the sentinel check, so the submit row also records the question it
                // was bound to.
                question = info;

                // The submit row has no title or choice views, so binding stops here.
                if ("last_item".equals(info.title)) {
                    return;
                }
                List<String> datas = info.labels;
                titleView.setText(info.title);
                if (info.level == 0) {//单选
                    // Radio buttons are inflated only into an empty group, with tags 1 to n in
                    // label order, so a rebound row keeps the buttons it already has.
                    if (radioGroup.getChildCount() <= 0) {
                        for (int j = 0; j < datas.size(); ++j) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            radioButton.setTag(j + 1);
                            radioGroup.addView(radioButton);
                            radioButton.setText(datas.get(j));
                        }
                    }
                } else if (info.level == 1) {//多选
                    // Each choice gets a checkbox in checkBoxLayout with tags 1 to n in label
                    // order.
                    for (int j = 0; j < datas.size(); ++j) {
                        //inflate checkbox
                        CheckBox radioButton = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ticking adds the tag value to ids. Unticking removes it by
                                // value: with ids [3,2], unticking tag 2 leaves [3], where remove
                                // by index 2 would fail.
                                if (radioButton.getTag() == null) {
                                    return;
                                }

                                int value = Integer.valueOf(radioButton.getTag().toString());
                                if (radioButton.isChecked()) {
                                    info.ids.add(value);
                                } else {
                                    try {
                                        info.ids.remove(Integer.valueOf(value));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        radioButton.setTag(j + 1);
                        checkBoxLayout.addView(radioButton);
                        radioButton.setText(datas.get(j));
                    }
                }
                if (info.level == 0) {
                    // Restores the stored single answer: a url of "2" checks the second button,
                    // and with no answer every button is cleared. Checking a button also fires the
                    // group listener, which writes the same value back into url.
                    for (int j = 0; j < datas.size(); ++j) {
                        RadioButton rb = (RadioButton) radioGroup.getChildAt(j);
                        if (!TextUtils.isEmpty(info.url)) {
                            if (Integer.valueOf(info.url) == (j + 1)) {
                                rb.setChecked(true);
                            }
                        } else {
                            rb.setChecked(false);
                        }
                    }
                } else if (info.level == 1) {
                    // Each stored choice number n maps to child n-1, so ticked boxes are restored
                    // when a row is rebound.
                    for (int id : info.ids) {
                        CheckBox box = (CheckBox) checkBoxLayout.getChildAt(id - 1);
                        box.setChecked(true);
                    }
                    if (info.ids.size() == 0) {
                        int count = checkBoxLayout.getChildCount() - 1;
                        for (int j = 0; j < count; ++j) {
                            CheckBox box = (CheckBox) checkBoxLayout.getChildAt(j);
                            box.setChecked(false);
                        }
                    }
                }
            }
        }
    }
}
