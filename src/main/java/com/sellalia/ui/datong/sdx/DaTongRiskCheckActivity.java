/*
 * Runs a questionnaire screen. Three requests load the questions, their option labels and a paper
 * title, and the questions are shown in a RecyclerView that ends in a submit row. fromWhere is
 * read once from the intent and decides which of two trade connections and account records each
 * request uses. Every server reply reaches processMessage as what 100, with arg1 naming the step,
 * and what 102 carries text shown as a toast. The question list is shared with the adapter, and
 * each question object holds its own answer: url for single choice, ids for multiple choice. After
 * submission, a prompt dialog can confirm the stored answer string, clear the answers or show a
 * risk level table.
 */
package com.sellalia.ui.datong.sdx;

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
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.login.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class DaTongRiskCheckActivity extends BaseActivity {

    private static final String TAG = DaTongRiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;
    private TextView titleView;

    /**
     * Sent as the value of every request, so all five calls ask about the same question set.
     */
    private String queryType = "1";

    /**
     * Set only from the "from_where" extra. It stays 0 when that extra is missing, and any value
     * other than 1 selects the gp connection and account.
     */
    private int fromWhere;
    private QuestionAdapter adapter;
    private String riskUrl;
    private String confirmButtonText;
    private String dialogContent;
    /**
     * Answer string from the last submitAnswer call, kept so that the confirm button in the prompt
     * dialog can resend exactly what was submitted.
     */
    private String pendingAnswer;
    /**
     * Filled by the arg1 36 reply, extended with labels by the 37 reply, then handed to the
     * adapter by reference, so the adapter's sentinel item is appended to this same list.
     */
    private List<ServerInfo> questions= new ArrayList<>();

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_back)).setText("");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // question items are never recycled
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // Bundle.getInt gives 0 when the key is absent. The chain below still starts in
                // that case, using the gp branch.
                fromWhere = extras.getInt("from_where");
                // This starts the loading chain. The reply with arg1 36 requests the answers, 37
                // requests the paper title, and 39 builds the list. Each step is only sent from the
                // previous reply's handler.
                requestQuestions(queryType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData(Bundle outState) {
        // initView looks views up with findViewById, so this layout must be set before initView
        // runs.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // This check stands apart from the else-if chain below. An arg1 6 reply hides the
                // loading indicator and shows its field 559 text in the result dialog.
                if (msg.arg1 == 6) {
                    dismissLoading();
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String s = table.getString(559);
                    showResultDialog(s);
                }

                // Keeps the prompt text, button spec and risk table address in fields so that
                // showTipDialog can be reopened later, for example from the risk table dialog,
                // without a new reply.
                if (msg.arg1 == 34){
                    RecordTable2 table = (RecordTable2)msg.obj;
                    dialogContent = table.getString(559);
                    confirmButtonText = table.getString(1855);
                    riskUrl = table.getString(2054);
                    // With no address in the reply, a fixed page address is used so that the risk
                    // table dialog always has something to load.
                    if (TextUtils.isEmpty(riskUrl)) {
                        riskUrl = "http://download.broker.example/risk-level-table.html";
                    }
                    showTipDialog();
                } else if (msg.arg1 == 36) {
                    // 取试题信息成功
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2)msg.obj;
                    // The list is cleared before rebuilding, so a repeated reply replaces the
                    // questions instead of duplicating them.
                    questions.clear();
                    for (int i = 0, len = table.size(); i < len; i++) {
                        // Each row's fields below are read right after getTailInt is called with
                        // that row's index.
                        table.getTailInt(i);
                        int question_code = table.getInt(682);
                        String question_title = table.getString(685);
                        int question_level = table.getInt(683);
                        ServerInfo question = new ServerInfo();
                        // 0: one option; 1: multiple options.
                        question.code = question_code;
                        // sortOrder is 1-based row order. The submit check and the answer string
                        // identify questions by it, not by code.
                        question.sortOrder = i + 1;
                        question.level = question_level;
                        // The shown title gets the number prefix, for example row index 2 becomes
                        // "3、" followed by the server title.
                        question.title = question.sortOrder + "、" + question_title;
                        questions.add(question);
                    }
                    requestAnswers(queryType);
                } else if (msg.arg1 == 37) {
                    // 取取答案信息成功
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 q = (RecordTable2)msg.obj;
                    for (int i = 0, len = q.size(); i < len; i++) {
                        q.getTailInt(i);
                        String label = q.getString(687);
                        int question_code = q.getInt(682);
                        // Labels are matched to questions by field 682, and a label whose code
                        // matches no loaded question is dropped. Labels keep reply order, which
                        // later becomes option numbers 1, 2, 3 and so on.
                        ServerInfo question = ServerInfo.findByCode(question_code, this.questions);
                        if (question != null) {
                            question.labels.add(label);
                        }
                    }
                    requestPaper(queryType);
                } else if (msg.arg1 == 39) {
                    // 取试卷信息成功
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    String title = ((RecordTable2) msg.obj).getString(693);
                    titleView.setText(title);
                    // With no questions the adapter is never set, so neither items nor the submit
                    // row appear.
                    if (this.questions != null && this.questions.size() > 0) {
                        adapter = new QuestionAdapter(this, this.questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            // Only String payloads are shown, and any other object is ignored.
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds the prompt from the fields set by the arg1 34 reply. The buttons come from
     * confirmButtonText, so which of the values 5, 4 and 99 exist depends on the server.
     */
    private void showTipDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_button", confirmButtonText);
        bundle.putString("dialog_content", dialogContent);
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try {
                    dialog.dismiss();
                    // Value 5 resends pendingAnswer through confirmAnswers, 4 resets every answer
                    // on screen, and 99 opens the risk table. The dialog is dismissed first in
                    // each case.
                    if (button.value.equals("5")){
                        confirmSubmit(pendingAnswer);
                    }else if (button.value.equals("4")){
                        clearAnswers();
                    }else if (button.value.equals("99")) {
                        showRiskTable();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The single button here records RESULT_OK for the caller and then closes the activity.
     */
    private void showResultDialog(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try {
                    setResult(RESULT_OK);
                    dialog.dismiss();
                    DaTongRiskCheckActivity.this.finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Loads riskUrl inside the dialog. Any button reopens the prompt dialog from the stored
     * fields, so closing the table returns the user to the same choice.
     */
    private void showRiskTable(){
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", riskUrl);
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try{
                    showTipDialog();
                    dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(),"");
    }

    /**
     * Empties url and, for multiple-choice questions, ids, then rebinds every row. bindQuestion
     * unchecks all options when url is empty or ids has no entries.
     */
    private void clearAnswers() {
        try {
            // If the list was never built, adapter is null and the resulting exception is caught
            // below, which ends the activity.
            for (ServerInfo i : adapter.questions) {
                i.url = "";
                if (i.level == 1) {
                    i.ids.clear();
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * First link of the loading chain: the arg1 36 reply calls requestAnswers, and the 37 reply
     * calls requestPaper.
     */
    private void requestQuestions(String t) {
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = t;
        // fromWhere 1 uses the qq connection with qqAccountInfo, and any other value uses the gp
        // connection with gpAccountInfo. Each branch points that connection at this activity's
        // handler before sending.
        if (fromWhere == 1){
            instance.mTradeqqNet.setHandler(handler);
            accountRequest.code = instance.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.queryQuestions(accountRequest);
        }else {
            instance.mTradegpNet.setHandler(handler);
            accountRequest.code = instance.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.queryQuestions(accountRequest);
        }
    }

    /**
     * Second link of the chain. It is called only after the arg1 36 reply has filled the question
     * list that the labels attach to.
     */
    private void requestAnswers(String t) {
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = t;
        if (fromWhere == 1){
            instance.mTradeqqNet.setHandler(handler);
            accountRequest.code = instance.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.queryAnswers(accountRequest);
        }else {
            instance.mTradegpNet.setHandler(handler);
            accountRequest.code = instance.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.queryAnswers(accountRequest);
        }
    }

    /**
     * Last link of the chain. Its arg1 39 reply sets the title and builds the adapter.
     */
    private void requestPaper(String t) {
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = t;
        if (fromWhere == 1){
            instance.mTradeqqNet.setHandler(handler);
            accountRequest.code = instance.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.queryPaper(accountRequest);
        }else {
            instance.mTradegpNet.setHandler(handler);
            accountRequest.code = instance.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.queryPaper(accountRequest);
        }
    }

    /**
     * Sends the answer string in remark, with queryType as value, and stores it in pendingAnswer
     * for a later confirmSubmit.
     */
    private void submitAnswer(String a) {
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = queryType;
        accountRequest.remark = a;
        pendingAnswer = a;
        if (fromWhere == 1){
            instance.mTradeqqNet.setHandler(handler);
            accountRequest.code = instance.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.sendAnswers(accountRequest);
        }else {
            instance.mTradegpNet.setHandler(handler);
            accountRequest.code = instance.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.sendAnswers(accountRequest);
        }
    }

    /**
     * Sends the given answer string through confirmAnswers, using the same connection choice and
     * account fields as the other requests.
     */
    private void confirmSubmit(String s){
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = queryType;
        accountRequest.remark = s;
        if (fromWhere == 1){
            instance.mTradeqqNet.setHandler(handler);
            accountRequest.code = instance.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.confirmAnswers(accountRequest);
        }else {
            instance.mTradegpNet.setHandler(handler);
            accountRequest.code = instance.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.confirmAnswers(accountRequest);
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {

    }

    /**
     * Every row except the last is a question. The last row is a sentinel whose title is
     * "last_item", and it renders the submit button.
     */
    private class QuestionAdapter extends RecyclerView.Adapter {

        private Context context;
        private List<ServerInfo> questions;

        public QuestionAdapter(DaTongRiskCheckActivity context, List<ServerInfo> questions) {
            this.context = context;
            this.questions = questions;
            // Appending to the passed list also changes the activity's questions, since both refer
            // to the same list object.
            ServerInfo i = new ServerInfo();
            i.title = "last_item";
            this.questions.add(i);
        }

        /**
         * View type 0 inflates a question row, and any other type inflates the button row.
         */
        public QuestionViewHolder createItemHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
                return new QuestionViewHolder(v, viewType);
            } else {
                View v = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
                return new QuestionViewHolder(v, viewType);
            }
        }

        public void bindItem(QuestionViewHolder holder, int position) {
            holder.bindQuestion(this.questions.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position, which the constructor fills with the sentinel, gets type 1.
            // With 5 questions the list holds 6 items and position 5 is the button.
            if (position == questions.size() - 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((QuestionViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private RadioGroup optionGroup;
            private LinearLayout checkboxContainer;
            private ServerInfo question;
            private LayoutInflater inflater;

            /**
             * The viewType decides which views exist: question holders wire the radio group, and
             * the button holder wires only the submit click.
             */
            QuestionViewHolder(View view, int viewType) {
                super(view);
                inflater = getLayoutInflater();
                if (viewType == 0) {
                    titleView = (TextView) view.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = (RadioGroup) view.findViewById(R.id.rg_check_datas);
                    checkboxContainer = (LinearLayout) view.findViewById(R.id.line_multiple_choose);
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (question != null) {
                                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                                if (radioButton != null) {
                                    // The tag set in bindQuestion is the 1-based option number, so
                                    // picking the second option stores "2" in url.
                                    question.url = String.valueOf(radioButton.getTag());
                                }
                                Log.d(TAG, "onCheckedChanged: answer = " + question.url);
                            }
                        }
                    });
                } else {
                    view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The message starts with a fixed prefix. The number of each
                            // unanswered question and a comma are appended, then the last comma is
                            // dropped: with questions 1 and 3 empty it reads "您还有第1,3题没有做完.".
                            StringBuilder error = new StringBuilder();
                            error.append("您还有第");
                            boolean allSelected = true;
                            // The sentinel is skipped by its title. A question whose level is
                            // neither 0 nor 1 is never flagged as unanswered.
                            for (ServerInfo q : questions) {
                                if (q.level == 0) {
                                    if (TextUtils.isEmpty(q.url) && !"last_item".equals(q.title)) {
                                        allSelected = false;
                                        error.append(q.sortOrder).append(",");
                                    }
                                } else if (q.level == 1) {
                                    if (!"last_item".equals(q.title) && q.ids.size() <= 0) {
                                        allSelected = false;
                                        error.append(q.sortOrder).append(",");
                                    }
                                }
                            }
                            if (!allSelected) {
                                // This runs only when at least one number was appended, so a
                                // trailing comma is always there to delete.
                                error.deleteCharAt(error.length() - 1);
                                Toast.makeText(DaTongRiskCheckActivity.this, error.append("题没有做完.").toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                StringBuilder answer = new StringBuilder();
                                answer.replace(0, answer.length(), "");
                                // Builds "order:answer;" for each question. For example, question
                                // 1 with option 2 and question 2 with boxes 1 then 3 give
                                // "1:2;2:1,3;". Checkbox ids keep click order, and a level outside
                                // 0 and 1 yields "n:;".
                                for (ServerInfo q : questions) {
                                    if (!"last_item".equals(q.title)) {
                                        answer.append(q.sortOrder).append(":");
                                        if (q.level == 0) {
                                            answer.append(q.url);
                                        } else if (q.level == 1) {
                                            int c = 0;
                                            while (c < q.ids.size()) {
                                                int id = q.ids.get(c);
                                                if (c == q.ids.size() - 1) {
                                                    answer.append(id);
                                                } else {
                                                    answer.append(id).append(",");
                                                }
                                                c++;
                                            }
                                        }
                                        answer.append(";");
                                    }
                                }
                                Log.d(TAG, "onClick: " + answer.toString());
                                submitAnswer(answer.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            /**
             * Option views are created only when the holder's container is still empty, so a
             * holder keeps the labels it was first built with. initView turns off pooling for
             * question rows for this reason.
             */
            public void bindQuestion(final ServerInfo question) {
                boolean hasOptions;
                this.question = question;
                if (!"last_item".equals(this.question.title)) {
                    List<String> answers = question.labels;
                    titleView.setText(question.title);
                    if (question.level == 0) {
                        hasOptions = optionGroup.getChildCount() > 0;
                        if (!hasOptions) {
                            for (int i = 0; i < answers.size(); i++) {
                                RadioButton option = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                                // Tags are 1-based positions in labels. Both url and ids store
                                // these numbers, and the restore code below maps them back to
                                // child index minus one.
                                option.setTag((i + 1));
                                optionGroup.addView(option);
                                String label = answers.get(i);
                                option.setText(label);
                            }
                        }
                    } else if (question.level == 1) {
                        hasOptions = checkboxContainer.getChildCount() > 0;
                        if (!hasOptions) {
                            for (int i = 0; i < answers.size(); i++) {
                                // Inflated with the radio group as parent only for layout
                                // parameters. The box is then added to checkboxContainer, because
                                // multiple choice does not use the group's single selection.
                                final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, optionGroup, false);
                                checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (checkBox.getTag() == null) return;
                                        // The tag is set after this listener is attached but
                                        // before the box is shown, so it is present by the time of
                                        // any click.
                                        int t = Integer.valueOf(checkBox.getTag().toString());
                                        boolean checked = checkBox.isChecked();
                                        if (checked) {
                                            question.ids.add(t);
                                        } else {
                                            try {
                                                // Integer.valueOf makes this remove the matching
                                                // value rather than the element at index t.
                                                question.ids.remove(Integer.valueOf(t));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                checkBox.setTag((i + 1));
                                checkboxContainer.addView(checkBox);
                                String label = answers.get(i);
                                checkBox.setText(label);
                            }
                        }
                    }

                    // Restores the selection from the question object, so checked state follows
                    // the model after notifyDataSetChanged from clearAnswers.
                    if (question.level == 0) {
                        for (int c = 0; c < answers.size(); c++) {
                            RadioButton option = (RadioButton) optionGroup.getChildAt(c);
                            if (!TextUtils.isEmpty(question.url)) {
                                // url holds the tag number as text, so it parses back to the
                                // 1-based option and is compared with c + 1.
                                int check = Integer.valueOf(question.url);
                                if (check == c + 1) {
                                    // 设置该选项为已选中
                                    option.setChecked(true);
                                }
                            } else {
                                option.setChecked(false);
                            }
                        }
                    } else if (question.level == 1) {
                        for (Integer id : question.ids) {
                            // Each stored id n checks the box at child index n - 1. Boxes are only
                            // ever checked here, and unchecking happens only when ids is empty.
                            CheckBox option = (CheckBox) checkboxContainer.getChildAt(id - 1);
                            option.setChecked(true);
                        }
                        if (question.ids.size() == 0) {
                            for (int i = 0, len = checkboxContainer.getChildCount(); i < len; i++) {
                                ((CheckBox) checkboxContainer.getChildAt(i)).setChecked(false);
                            }
                        }
                    }
                }
            }

        }
    }
}
