/*
 * Runs a risk questionnaire screen. It fetches the questions, their answer labels and the paper
 * title in three chained requests, lists them in a RecyclerView, collects single and multiple
 * choices, and sends the answers as one encoded string. initView starts the chain only when the
 * intent has extras, and each reply handled in processMessage sends the next request. The adapter
 * is built only after the paper reply arrives. The from_where extra decides whether each query and
 * the answer submission use mTradeqqNet with qqAccountInfo or mTradegpNet with gpAccountInfo. A
 * reply table with arg1 34 opens a dialog that can lead to a signing dialog and a confirmation
 * send.
 */
package com.sellalia.ui.xinan.sdx;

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
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.ServerInfo;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen for a risk questionnaire. Questions, answers and paper title are fetched in a chain: each
 * reply in processMessage starts the next request.
 */
public class XinNanRiskCheckActivity extends BaseActivity {

    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    private RiskItemAdapter adapter;
    RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Sent as the request value of every query and of the answer submission; nothing in this class
     * changes it.
     */
    private String type = "1";
    /**
     * Shared by the reply handlers and the adapter. The question reply fills it, the answer reply
     * adds labels to its entries, and the adapter appends its sentinel row to this same list
     * object.
     */
    private List<ServerInfo> questions = new ArrayList<>();

    /**
     * A value of 1 selects mTradeqqNet and qqAccountInfo. Any other value, including the default
     * 0, selects mTradegpNet and gpAccountInfo.
     */
    private int fromWhere;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 题目条目不进入回收池
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        Bundle b = this.getIntent().getExtras();
        // Without extras no request is sent, and the screen shows only its back button. If the
        // extras lack the key, getInt returns 0, which selects the gp path.
        if (b != null) {
            try {
                fromWhere = b.getInt("from_where");
                requestQuestions(type);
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
    protected void initLayout() {

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Result code 101 is returned on every exit through goBack: the back button, the back key,
        // or an error message of kind 102.
        setResult(101);
        finish();
    }

    @Override
    public void processMessage(Message msg) {
        // Kind 100 is a reply whose table type is in arg1. Kind 102 carries an error text.
        switch (msg.what) {
            case 100:
                // A table with arg1 34 is not stored; its fields feed the risk dialog only.
                if (msg.arg1 == 34) {
                    RecordTable2 t2 = (RecordTable2) msg.obj;
                    showRiskDialog(t2);
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    // Cleared first so that a repeated question reply replaces the list instead of
                    // appending duplicate rows.
                    questions.clear();
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        // Selects row i for the getInt and getString reads that follow, so each
                        // pass reads one question's fields.
                        table.getTailInt(i);
                        int title = table.getInt(682);
                        String des = table.getString(685);
                        int level = table.getInt(683);
                        ServerInfo item = new ServerInfo();
                        item.code = title;
                        // sortOrder is a 1-based position. It is the number shown in the title,
                        // the number listed in the missing-answer toast, and the key in the
                        // submitted answer string.
                        item.sortOrder = i + 1;
                        item.level = level;
                        // For example, the third row with text "X" gets the title "3、X".
                        item.title = item.sortOrder + "、" + des;
                        questions.add(item);
                    }
                    // The answer labels are requested only after the question list exists, because
                    // each label is attached to its question by code.
                    requestAnswers(type);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        String answerDesc = table.getString(687);
                        int questionIndex = table.getInt(682);
                        // Each label is matched to its question by the code read from field 682. A
                        // label with no matching question is dropped. Labels keep the order of the
                        // reply rows, and that order later becomes the 1-based tags of the choice
                        // buttons.
                        ServerInfo info = ServerInfo.findByCode(questionIndex, questions);
                        if (info != null) {
                            info.labels.add(answerDesc);
                        }
                    }
                    // The paper request is sent last, so the list is complete when the adapter is
                    // built in the next step.
                    requestPaper(type);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String title = table.getString(693);// 试卷名称
                    titleView.setText(title);
                    // With no questions, only the title is set. No adapter is created, so there is
                    // no submit row either.
                    if (questions != null && questions.size() > 0) {
                        adapter = new RiskItemAdapter(this, questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                // Only a String payload is shown and closes the screen. Any other payload is
                // ignored.
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    goBack();
                }
                break;
        }
    }

    private void showRiskDialog(RecordTable2 table){
        String content = table.getString(559);
        final String signUrl = table.getString(1857);
        String prompt = table.getString(1855);
        String[] contentStr = QuoteUtils.splitString(prompt,",");
        String buttons = "确认";
        // The buttons are read from contentStr[1] when it exists. A prompt without a comma keeps
        // the default button.
        if(contentStr != null && contentStr.length > 1){
            buttons = QuoteUtils.getField(contentStr[1],1, '|');
        }

        // content becomes the dialog body. buttons is either the default label or the field taken
        // from the prompt.
        final RiskTestDialog dialog = RiskTestDialog.newInstanceWithButtons(content,buttons);
        dialog.setListener(new RiskTestDialog.RiskTestListener() {
            @Override
            public void onConfirm() {
                //点确定的时候再弹出签名界面
                if(TextUtils.isEmpty(signUrl)){
                    finish();
                }else{
                    // The sign URL is passed as the dialog content, together with two button
                    // labels separated by a comma.
                    showSignDialog(signUrl,"稍后签署,立即签署");
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void showSignDialog(String sign,String buttons){
        final RiskTestDialog dialog = RiskTestDialog.newInstanceWithButtons(sign,buttons);
        dialog.setListener(new RiskTestDialog.RiskTestListener() {
            @Override
            public void onConfirm() {
                //6 代表立即签署
                submitSign("6");
                dialog.dismiss();
                // The screen closes right after the send, without waiting for a reply.
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void submitSign(String sign){
        // Only the option path sends a confirmation. For any other from_where value, confirming
        // only dismisses the dialog and closes the screen.
        if( fromWhere == 1 ){//期权
            app.mTradeqqNet.setHandler(handler);
            AccountRequest accountRequest= new AccountRequest();
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;//密码
            accountRequest.market = sign;
            app.mTradeqqNet.sendConfirmation(accountRequest);
        }

    }

    /**
     * Fills the request with the type and the chosen account's id and trade password. It registers
     * this activity's handler on the chosen connection before querying. requestAnswers and
     * requestPaper have the same shape and differ only in the query they call.
     */
    private void requestQuestions(String type){
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        AccountRequest accountRequest= new AccountRequest();
        accountRequest.value = type;
        if( fromWhere == 1 ){//期权
            mQlMobileApp.mTradeqqNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.qqAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.qqAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradeqqNet.queryQuestions(accountRequest);
        } else {
            mQlMobileApp.mTradegpNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.gpAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.gpAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradegpNet.queryQuestions(accountRequest);
        }
    }

    private void requestAnswers(String type){
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        AccountRequest accountRequest= new AccountRequest();
        accountRequest.value = type;
        if( fromWhere == 1 ){//期权
            mQlMobileApp.mTradeqqNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.qqAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.qqAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradeqqNet.queryAnswers(accountRequest);
        } else {
            mQlMobileApp.mTradegpNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.gpAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.gpAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradegpNet.queryAnswers(accountRequest);
        }
    }

    private void requestPaper(String type){
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        AccountRequest accountRequest= new AccountRequest();
        accountRequest.value = type;
        if( fromWhere == 1 ){//期权
            mQlMobileApp.mTradeqqNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.qqAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.qqAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradeqqNet.queryPaper(accountRequest);
        } else {
            mQlMobileApp.mTradegpNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.gpAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.gpAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradegpNet.queryPaper(accountRequest);
        }
    }

    /**
     * remark carries the encoded answers. For example, question 1 answered with choice 2 and
     * multi-choice question 2 answered with choices 1 and 3 give "1:2;2:1,3;".
     */
    private void submitAnswers(final String answers) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        AccountRequest accountRequest= new AccountRequest();
        accountRequest.value = type;
        accountRequest.remark = answers;
        if( fromWhere == 1 ){//期权
            mQlMobileApp.mTradeqqNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.qqAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.qqAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradeqqNet.sendAnswers(accountRequest);
        } else {
            mQlMobileApp.mTradegpNet.setHandler(handler);
            accountRequest.code = mQlMobileApp.gpAccountInfo.basicInfo.accountId;//帐号
            accountRequest.name = mQlMobileApp.gpAccountInfo.basicInfo.tradePassword;//密码
            mQlMobileApp.mTradegpNet.sendAnswers(accountRequest);
        }

    }

    /**
     * Uses two view types: 0 for a question row and 1 for the final submit row. The submit row is
     * backed by a sentinel ServerInfo whose title is "last_item".
     */
    private class RiskItemAdapter extends RecyclerView.Adapter<RiskItemAdapter.RiskItemViewHolder> {

        private Context context;
        private List<ServerInfo> items;


        public RiskItemAdapter(Context mContext, List<ServerInfo> items) {
            this.context = mContext;
            this.items = items;
            // The sentinel is appended to the list that was passed in, which is the activity's
            // questions list. The item count is therefore the question count plus one, and every
            // pass over items must skip the "last_item" title.
            ServerInfo item = new ServerInfo();
            item.title = "last_item";
            this.items.add(item);
        }



        @Override
        public XinNanRiskCheckActivity.RiskItemAdapter.RiskItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item,
                        parent, false);
                return new XinNanRiskCheckActivity.RiskItemAdapter.RiskItemViewHolder(itemView,viewType);
            } else {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item,
                        parent, false);
                return new XinNanRiskCheckActivity.RiskItemAdapter.RiskItemViewHolder(itemView,viewType);
            }
        }

        @Override
        public void onBindViewHolder(XinNanRiskCheckActivity.RiskItemAdapter.RiskItemViewHolder viewHolder, int position) {
            viewHolder.bind(items.get(position));
        }


        @Override
        public int getItemViewType(int position) {
            // Only the last position, which holds the sentinel, uses the submit layout.
            if (position == items.size() - 1) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class RiskItemViewHolder extends RecyclerView.ViewHolder {

            private ServerInfo item;
            private LayoutInflater inflater = getLayoutInflater();
            private TextView titleView;
            private TextView dividerView;// 分隔线
            private RadioGroup radioGroup;
            private LinearLayout checkBoxLayout;

            /**
             * type is the value returned by getItemViewType. A type 0 holder looks up the title,
             * radio and checkbox views. A type 1 holder only wires the submit button.
             */
            RiskItemViewHolder(View itemView, int type) {
                super(itemView);
                dividerView = (TextView) itemView.findViewById(R.id.tv_last_divide);
                if (type == 0) {
                    titleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    checkBoxLayout = (LinearLayout) itemView.findViewById(R.id.line_multiple_choose);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // item stays null until bind runs. A single choice is stored as the
                            // text of the button's tag, so picking the third button stores "3" in
                            // url.
                            if (item != null) {
                                RadioButton tmpe = (RadioButton) group.findViewById(checkedId);
                                item.url = String.valueOf(tmpe.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + item.url);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Works in two passes over items. The first pass finds unanswered
                            // questions; the second builds the answer string only if none were
                            // found.
                            StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            boolean isAnswered = true;   // 是否全部都答完成 默认整卷都答完了
                            Iterator iter = items.iterator();
                            while (iter.hasNext()) {
                                ServerInfo question = (ServerInfo) iter.next();
                                // A single-choice question counts as unanswered when url is empty,
                                // and a multi-choice question when ids is empty. The title test
                                // excludes the sentinel. Questions of any other level are never
                                // flagged.
                                if (question.level == 0) {
                                    if (TextUtils.isEmpty(question.url) && !"last_item".equals(question.title)) {
                                        isAnswered = false;
                                        sb.append(question.sortOrder);
                                        sb.append(",");
                                    }
                                } else if (question.level == 1) {// 多选题
                                    if (!"last_item".equals(question.title) && question.ids.size() <= 0) {
                                        isAnswered = false;
                                        sb.append(question.sortOrder);
                                        sb.append(",");
                                    }
                                }
                            }
                            if (!isAnswered) {
                                // Removes the trailing comma. For example, missing questions 3 and
                                // 5 give "您还有第3,5题没有做完.".
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("题没有做完.");
                                Toast.makeText(XinNanRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // The same builder is emptied and reused for the answer
                                    // string.
                                    sb.replace(0, sb.length(), "");
                                    Iterator<ServerInfo> iterAnswer = items.iterator();
                                    while (iterAnswer.hasNext()) {
                                        ServerInfo question = iterAnswer.next();
                                        if ("last_item".equals(question.title)) {
                                            continue;
                                        } else {
                                            // Each entry is "sortOrder:answer;". A multi-choice
                                            // answer joins its ids with commas in the order they
                                            // were clicked. A question of any other level is
                                            // written as "n:;".
                                            sb.append(question.sortOrder);
                                            sb.append(":");
                                            if (question.level == 0) {
                                                sb.append(question.url);
                                            } else if (question.level == 1) {
                                                for (int j = 0; j < question.ids.size(); j++) {
                                                    int answer = question.ids.get(j);
                                                    if (j == (question.ids.size() - 1)) {
                                                        sb.append(answer);
                                                    } else {
                                                        sb.append(answer);
                                                        sb.append(",");
                                                    }
                                                }
                                            }
                                            sb.append(";");
                                        }
                                    }
                                    Log.d(TAG, "onClick: " + sb.toString());
                                    showLoading("正在加载...");
                                    submitAnswers(sb.toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            /**
             * The sentinel row is left untouched. A question row sets its title and creates its
             * buttons, then restores checked states from the item, so a rebound row shows the
             * answer already stored in it.
             */
            public void bind(final ServerInfo item) {
                this.item = item;
                if (!"last_item".equals(this.item.title)) {
                    dividerView.setVisibility(View.VISIBLE);
                    List<String> labels = item.labels;
                    titleView.setText(item.title);
                    if (item.level == 0) {// 单选题
                        // A holder rebound to the same question keeps its buttons, so they are
                        // added only while the group is empty.
                        if (radioGroup.getChildCount() <= 0) {// 只添加一遍
                            for (int i = 0; i < labels.size(); ) {
                                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout
                                        .activity_risk_check_radiobutton, radioGroup, false);
                                // Tags are 1-based, so the first label has tag 1. These values are
                                // what url and ids store.
                                radioButton.setTag(i + 1);
                                radioGroup.addView(radioButton);
                                radioButton.setText(labels.get(i++));
                            }
                        }
                    } else if (item.level == 1) {
                        // The multi-choice path has no empty-layout test, and it adds one checkbox
                        // per label on every bind.
                        for (int i = 0; i < labels.size(); ) {
                            final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout
                                    .activity_risk_check_checkbox, radioGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View vCk) {
                                    if (checkBox.getTag() == null) {
                                        return;
                                    }
                                    // The tag is turned back into the 1-based choice number that
                                    // ids stores.
                                    int x = Integer.valueOf(checkBox.getTag().toString());
                                    if (checkBox.isChecked()) {
                                        item.ids.add(x);
                                    } else {
                                        try {
                                            // Integer.valueOf makes List.remove take the object
                                            // overload, so the choice value is removed. With a
                                            // plain int it would remove by index instead.
                                            item.ids.remove(Integer.valueOf(x));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            // The tag is set after the listener is attached, and the listener
                            // reads it only when the box is clicked.
                            checkBox.setTag(i + 1);
                            checkBoxLayout.addView(checkBox);
                            checkBox.setText(labels.get(i++));
                        }
                    }
                    if (item.level == 0) {// 单选题
                        for (int i = 0; i < labels.size(); i++) {
                            RadioButton cb = (RadioButton) radioGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(item.url)) {
                                // For example, a url of "2" checks the second button. An empty url
                                // clears every button.
                                if (Integer.valueOf(item.url).intValue() == (i + 1)) {
                                    cb.setChecked(true);
                                }
                            } else {
                                cb.setChecked(false);
                            }
                        }
                    } else if (item.level == 1) {
                        for (Integer i : item.ids) {
                            // ids holds 1-based tags, so choice i is the child at index i - 1.
                            CheckBox cb = (CheckBox) checkBoxLayout.getChildAt(i - 1);
                            cb.setChecked(true);
                        }
                        if (item.ids.size() == 0) {
                            int count = checkBoxLayout.getChildCount() - 1;
                            for (int i = 0; i < count; i++) {
                                CheckBox cb = (CheckBox) checkBoxLayout.getChildAt(i);
                                cb.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }
}
