/*
 * Runs a risk-assessment questionnaire: it fetches the questions, then their answer options, then
 * the paper title from one of two trade connections. It shows them in a list that ends with a
 * submit row, and sends the chosen answers back as one string. The requests are chained through
 * processMessage: the question reply (0x24) triggers the answer request, the answer reply (0x25)
 * triggers the paper request, and the paper reply (0x27) builds the adapter. fromWhere, read from
 * the intent, picks the qq or gp connection and account for every request. questionList is shared
 * state: the reply handlers fill it, the adapter appends a sentinel row to the same list, and the
 * view holders write the user's choices into its entries.
 */
package com.sellalia.ui.zhongshan.sdx;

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
 * Two result codes leave this screen: goBack reports 101, while cancelling the risk dialog reports
 * RESULT_OK.
 */
public class ZhongShanRiskCheckActivity extends BaseActivity {

    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;

    private QuestionAdapter questionAdapter;
    private TextView titleView;

    /**
     * Sent as the value of every request and never reassigned, so each request uses exam type "1".
     */
    private String examType = "1";
    /**
     * A value of 1 selects the qq connection and account. Any other value selects gp, including
     * the 0 that getInt returns when the extra is absent.
     */
    private int fromWhere;

    /**
     * One entry per question. code holds the question id, sortOrder the 1-based position, level
     * the type (0 single, 1 multiple), labels the option texts, url the chosen single option and
     * ids the chosen multiple options.
     */
    private List<ServerInfo> questionList = new ArrayList<>();

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initLogic() {

    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener( 
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);
        // Keeps no pooled holders for question rows (type 0), so a question row's inflated options
        // and listeners are not handed to another question through the pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        titleView = (TextView) findViewById(R.id.tv_title);

        // Questions are requested only when the intent carries extras; without extras the list
        // stays empty and no adapter is set.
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
    protected void initListeners() {

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * The back button and the on-screen back arrow both end here, reporting result 101 before
     * closing.
     */
    private void goBack() {
        setResult(101);
        finish();
    }


    /**
     * what 102 carries an error text that is shown as a toast before leaving the screen. what 100
     * carries a RecordTable2, and arg1 tells which query it answers.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    goBack();
                }
                break;
            case 100:
                if (msg.arg1 == 0x22) {//取是否需要提示测评问卷
                    RecordTable2 table2 = ((RecordTable2) msg.obj);
                    // Field 559 holds the prompt text that the risk test dialog shows.
                    String riskContentStr = table2.getString(559);
                    showRiskTestDialog(riskContentStr);
                } else if (msg.arg1 == 0x24) {//取试题信息
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table2 = ((RecordTable2) msg.obj);
                    // Cleared first so that a repeated reply does not append duplicate questions.
                    questionList.clear();
                    int rowCount = table2.size();
                    for (int i = 0; i < rowCount; i++) {
                        // getInt and getString below take only a field key, so this per-row call
                        // comes before each row's reads.
                        table2.getTailInt(i);

                        int id = table2.getInt(682);//题目编号
                        String _title = table2.getString(685);//题目
                        int type = table2.getInt(683);//题目类型

                        ServerInfo info = new ServerInfo();
                        info.code = id;
                        // sortOrder is 1-based, so the third row gets 3 and the title "3、…".
                        // Submit reports this number, not the question id.
                        info.sortOrder = i + 1;
                        info.level = type;
                        info.title = info.sortOrder + "、" + _title;
                        questionList.add(info);
                    }

                    //请求答案列表
                    requestAnswers(examType);
                } else if (msg.arg1 == 0x25) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table2 = ((RecordTable2) msg.obj);
                    int rowCount = table2.size();
                    for (int i = 0; i < rowCount; i++) {
                        table2.getTailInt(i);

                        String answerContent = table2.getString(687);//题目答案

                        // Each answer row names its question in field 682. Options are appended in
                        // row order, so their 1-based order becomes the option number used in tags
                        // and in the submitted string. Rows whose id matches no question are
                        // dropped.
                        ServerInfo info = ServerInfo.findByCode(table2.getInt(682), questionList);
                        if (info != null) {
                            info.labels.add(answerContent);
                        }
                    }
                    // The paper is requested only after the options are attached, because its
                    // reply is what builds the list.
                    requestPaper(examType);
                } else if (msg.arg1 == 0x27) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table2 = ((RecordTable2) msg.obj);
                    String examInfo = table2.getString(693);
                    titleView.setText(examInfo);
                    // The adapter appends the sentinel row to questionList itself, so an empty
                    // list gets neither an adapter nor a submit row.
                    if (questionList != null && questionList.size() > 0) {
                        questionAdapter = new QuestionAdapter(this, questionList);
                        recyclerView.setAdapter(questionAdapter);
                    }
                }
                break;
        }
    }

    /**
     * Confirm keeps the user on the page and wipes the current choices; cancel closes the page
     * with RESULT_OK.
     */
    private void showRiskTestDialog(String riskContentStr) {
        final RiskTestDialog dialog = RiskTestDialog.newInstance(riskContentStr);
        dialog.setListener(new RiskTestDialog.RiskTestListener() {
            @Override
            public void onConfirm() {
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
     * Resets every entry's single choice and, for multiple-choice entries, the picked options,
     * then rebinds so that bind unchecks the widgets. Any exception here, such as the adapter not
     * yet being created, closes the activity.
     */
    private void clearAnswers() {
        try {
            for (int i = 0; i < questionAdapter.items.size(); i++) {
                ServerInfo info = questionAdapter.items.get(i);
                info.url = "";
                int type = info.level;
                if (type == 1) {
                    info.ids.clear();
                }
            }
            questionAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Each request method builds the same AccountRequest: value is the exam type, and code and
     * name are the account id and trade password of the account chosen by fromWhere. The handler
     * is set on the chosen connection before sending so that its reply reaches this activity.
     */
    private void requestQuestions(final String exactType) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = exactType;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(this.handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.queryQuestions(accountRequest);
        } else {
            app.mTradegpNet.setHandler(this.handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.queryQuestions(accountRequest);
        }
    }

    /**
     * Second step of the chain, called from the 0x24 reply.
     */
    private void requestAnswers(final String exactType) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = exactType;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(this.handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.queryAnswers(accountRequest);
        } else {
            app.mTradegpNet.setHandler(this.handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.queryAnswers(accountRequest);
        }
    }

    /**
     * Third step, called from the 0x25 reply; its reply sets the title and fills the list.
     */
    private void requestPaper(final String exactType) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = exactType;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(this.handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.queryPaper(accountRequest);
        } else {
            app.mTradegpNet.setHandler(this.handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.queryPaper(accountRequest);
        }
    }


    /**
     * Same request shape as the queries, plus remark, which carries the answer string built by the
     * submit row, e.g. "1:2;2:1,3;".
     */
    private void submitAnswers(final String answer) {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.value = examType;
        accountRequest.remark = answer;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(this.handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.sendAnswers(accountRequest);
        } else {
            app.mTradegpNet.setHandler(this.handler);
            accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
            accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.sendAnswers(accountRequest);
        }

    }

    /**
     * Shows one row per question and, at the last position, a submit-button row. It works directly
     * on the activity's questionList, since the constructor keeps that same list reference.
     */
    private class QuestionAdapter extends RecyclerView.Adapter {

        class QuestionViewHolder extends RecyclerView.ViewHolder {

            private TextView lastDivideView;
            private TextView titleTextView;
            private RadioGroup optionGroup;
            private LinearLayout checkBoxContainer;

            private LayoutInflater inflater;

            /**
             * viewType 0 wires up the radio group. Any other viewType wires up only the submit
             * button, so the holder's title and option fields stay null.
             */
            QuestionViewHolder(View view, int viewType) {
                super(view);
                inflater = getLayoutInflater();
                lastDivideView = (TextView) view.findViewById(R.id.tv_last_divide);
                if (viewType == 0) {//正常题目
                    titleTextView = (TextView) view.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = (RadioGroup) view.findViewById(R.id.rg_check_datas);

                    checkBoxContainer = (LinearLayout) view.findViewById(R.id.line_multiple_choose);

                    // Stores the chosen button's tag, the 1-based option number set in bind, as
                    // text in item.url. item is null until the first bind.
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            if (item == null) {
                                return;
                            }
                            RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                            item.url = "" + radioButton.getTag();
                            Log.d(TAG, "onCheckedChanged: answer = " + item.url);
                        }
                    });
                } else {//提交按钮
                    view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final StringBuilder builder = new StringBuilder();

                            builder.append("您还有第");

                            boolean itemChecked = true;

                            // Collects the sortOrder of each unanswered question. A single-choice
                            // question needs a url and a multiple-choice question at least one id;
                            // the sentinel is skipped by its title.
                            Iterator<ServerInfo> iterator = items.iterator();
                            while (iterator.hasNext()) {
                                ServerInfo info = iterator.next();

                                int type = info.level;
                                if (type == 0) {//单选
                                    if (TextUtils.isEmpty(info.url) && !"last_item".equals(info.title)) {
                                        itemChecked = false;
                                        builder.append(info.sortOrder).append(",");
                                    }
                                } else if (type == 1) {//多选
                                    if (!"last_item".equals(info.title) && info.ids.size() <= 0) {
                                        itemChecked = false;
                                        builder.append(info.sortOrder).append(",");
                                    }
                                }

                            }
                            if (!itemChecked) {
                                // Drops the trailing comma. With questions 2 and 4 unanswered the
                                // toast reads 您还有第2,4题没有做完. and nothing is sent.
                                builder.deleteCharAt(builder.length() - 1);
                                builder.append("题没有做完.");
                                Toast.makeText(ZhongShanRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            try {
                                // Submission waits for a confirmation dialog; choosing cancel does
                                // nothing.
                                DialogUtils utils = new DialogUtils(ZhongShanRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                utils.setonClick(new IClickCallBack() {
                                    @Override
                                    public void onClickOk() {
                                        //组装答案，提交这些内容
                                        builder.replace(0, builder.length(), "");
                                        //组装答案-----start
                                        Iterator<ServerInfo> iterator = items.iterator();
                                        // builder is reused after being emptied. Each question
                                        // adds sortOrder, a colon, its choice and a semicolon. A
                                        // single choice adds its option number; a multiple choice
                                        // adds its ids joined by commas, in the order they were
                                        // ticked. For example, option 2 on question 1 and options
                                        // 1 and 3 on question 2 give "1:2;2:1,3;".
                                        while (iterator.hasNext()) {
                                            ServerInfo info = iterator.next();
                                            if ("last_item".equals(info.title)) {
                                                continue;
                                            }

                                            builder.append(info.sortOrder).append(":");
                                            int type = info.level;

                                            if (type == 0) {//单选
                                                builder.append(info.url);
                                            } else if (type == 1) {//多选
                                                for (int i = 0; i < info.ids.size(); i++) {
                                                    int key = info.ids.get(i);
                                                    if (i == info.ids.size() - 1) {//最后一个
                                                        builder.append(key);
                                                    } else {
                                                        builder.append(key).append(",");
                                                    }

                                                }

                                            }
                                            builder.append(";");
                                        }
                                        Log.d(TAG, "onClick: " + builder.toString());

                                        //组装答案-----end

                                        submitAnswers(builder.toString());
                                    }

                                    @Override
                                    public void onClickCancel() {
                                    }
                                });
                                utils.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            /**
             * Entry last bound to this holder, read by the radio listener.
             */
            private ServerInfo item;


            /**
             * The sentinel returns at once, so the button row is left as created. For question
             * rows, the first part adds the option widgets and the second part restores their
             * checked state from url and ids.
             */
            public void bind(final ServerInfo info) {
                item = info;
                if ("last_item".equals(item.title)) {
                    return;
                }
                lastDivideView.setVisibility(View.VISIBLE);
                final List<String> answer = info.labels;

                titleTextView.setText(info.title);
                if (info.level == 0) {//0-单选
                    // Buttons are added only when the group is empty, so rebinding this holder, as
                    // after clearAnswers, does not add a second set.
                    if (optionGroup.getChildCount() <= 0) {
                        for (int i = 0; i < answer.size(); i++) {
                            RadioButton rbt = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);

                            // Tags hold the 1-based option number, so the second option gets 2.
                            rbt.setTag(i + 1);//标注选择第几项

                            optionGroup.addView(rbt);
                            rbt.setText(answer.get(i));
                        }
                    }
                } else if (info.level == 1) {//1-多选
                    for (int i = 0; i < answer.size(); i++) {
                        final CheckBox ckb = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, optionGroup, false);
                        ckb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (ckb.getTag() == null) {
                                    return;
                                }
                                // The tag is the 1-based option number set below, before the box
                                // is added to the container.
                                int index = Integer.valueOf(ckb.getTag().toString());
                                if (ckb.isChecked()) {
                                    info.ids.add(index);
                                } else {
                                    try {
                                        // Integer.valueOf makes this remove(Object), which deletes
                                        // the option number rather than the element at that index.
                                        // With ids [3, 1], unticking option 1 leaves [3].
                                        info.ids.remove(Integer.valueOf(index));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        ckb.setTag(i + 1);//标注选择第几项

                        checkBoxContainer.addView(ckb);
                        ckb.setText(answer.get(i));
                    }
                }

                if (info.level == 0) {//0-单选
                    for (int i = 0; i < answer.size(); i++) {
                        RadioButton button = (RadioButton) optionGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(info.url)) {
                            // A url of "2" checks the button at child index 1; with an empty url
                            // each button is unchecked.
                            if (Integer.valueOf(info.url) == (i + 1)) {
                                button.setChecked(true);
                            }
                        } else {
                            button.setChecked(false);
                        }

                    }
                } else if (info.level == 1) {//1-多选
                    for (Integer i : info.ids) {
                        // ids are 1-based, so option 3 maps to child index 2.
                        CheckBox ckb = (CheckBox) checkBoxContainer.getChildAt(i - 1);
                        ckb.setChecked(true);
                    }
                    if (info.ids.size() == 0) {
                        int len = checkBoxContainer.getChildCount() - 1;
                        for (int i = 0; i < len; i++) {
                            ((CheckBox) checkBoxContainer.getChildAt(i)).setChecked(false);
                        }
                    }
                }
            }

        }

        private Context context;
        private  List<ServerInfo> items;

        /**
         * Appends a sentinel entry titled "last_item" to the shared list. It becomes the submit
         * row and is skipped both by validation and by the answer string.
         */
        public QuestionAdapter(Context context, List<ServerInfo> questionList) {
            this.context = context;
            items = questionList;

            ServerInfo info = new ServerInfo();
            info.title = "last_item";
            items.add(info);
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * viewType 0 inflates a question row; any other type inflates the submit-button row.
         */
        public QuestionViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            }
            return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((QuestionViewHolder) holder, position);
        }

        public void bindItemViewHolder(QuestionViewHolder holder, int position) {
            final ServerInfo item = items.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position, the sentinel, is type 1. With 5 questions the list holds 6
            // items and position 5 is the button.
            return position == items.size() - 1 ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
