/*
 * Shows a risk questionnaire as a list of single-choice questions followed by a submit row, and
 * sends the answers over one of two trading connections. initView reads the protocol index, the
 * source flag, the title and the question list from the intent extras, then hands the list to
 * RiskCheckAdapter. The adapter appends an item titled "last_item", which renders as the submit
 * button. Each radio listener writes the chosen option number into that question's url field. The
 * submit button checks that every question has an answer, builds "sortOrder:option;" pairs and
 * passes them to submitAnswers. The reply comes back through processMessage, which toasts the
 * result and closes the screen.
 */
package com.sellalia.ui.huabao.sdx;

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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.login.ServerInfo;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.Logger;

import java.util.List;

public class HuaBaoRiskCheckActivity extends BaseActivity {
    private static final String TAG = RiskCheckActivity.class.getSimpleName();


    /**
     * Holds the question rows and, in the last position, the submit row. The adapter is attached
     * only when the extras carry a non-empty question list.
     */
    RecyclerView recyclerView;
    /**
     * 协议序号
     */
    private String protocolIndex;
    /**
     * 请求来源，为1时使用 mTradeqqNet 提交，否则使用 mTradegpNet
     */
    private int fromWhere;


    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps question rows (view type 0) out of the shared recycled pool. bind adds option
        // buttons only to an empty RadioGroup, so a pooled row would carry another question's
        // buttons and checked state.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        // With no extras nothing is read: protocolIndex stays null, fromWhere stays 0 and the list
        // stays empty, so no submit row is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                protocolIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                tvTitle.setText(extras.getString("paper_title"));
                @SuppressWarnings("unchecked")
                List<ServerInfo> paperItems = (List<ServerInfo>) extras.getSerializable("paper_item");
                if (paperItems != null && paperItems.size() > 0) {
                    // The adapter adds its sentinel item to this same list object rather than to a
                    // copy.
                    RiskCheckAdapter adapter = new RiskCheckAdapter(this, paperItems);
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
        // A notification with arg1 34 is the reply to sendAnswers. Field 559 of the returned
        // record becomes the toast text, and the screen closes.
        switch (msg.what) {
            case 100:     //通知类型
                int requestId = msg.arg1;
                switch (requestId) {
                    case 34:
                        RecordTable2 recordTable = (RecordTable2) msg.obj;
                        Toast.makeText(HuaBaoRiskCheckActivity.this, recordTable.getString(559), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            case 102: {
                // Only a String payload is shown and closes the screen; any other payload for what
                // 102 is ignored.
                if (msg.obj instanceof String) {
                    Toast.makeText(HuaBaoRiskCheckActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * 提交答案
     *
     * @param sb 答案串，格式为“题号:选项;”
     */
    private void submitAnswers(String sb) {
        // fromWhere 1 selects the qq connection and account; any other value, including 0 when
        // extras were missing, selects the gp ones. The handler is set before sending so the reply
        // reaches processMessage. The account id goes in code, the trade password in name, and the
        // answer string (for example "1:3;2:1;") in remark.
        QlMobileApp instance = QlMobileApp.getInstance();
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.value = protocolIndex;
        fieldSet.remark = sb;
        if (fromWhere == 1) {
            instance.mTradeqqNet.setHandler(handler);
            fieldSet.code = instance.qqAccountInfo.basicInfo.accountId;
            fieldSet.name = instance.qqAccountInfo.basicInfo.tradePassword;
            instance.mTradeqqNet.sendAnswers(fieldSet);
        } else {
            instance.mTradegpNet.setHandler(handler);
            fieldSet.code = instance.gpAccountInfo.basicInfo.accountId;
            fieldSet.name = instance.gpAccountInfo.basicInfo.tradePassword;
            instance.mTradegpNet.sendAnswers(fieldSet);
        }
    }

    /**
     * 适配器
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<ServerInfo> questions;

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((QuestionViewHolder) holder, position);
        }

        /**
         * Mutates the caller's list. With 5 questions getItemCount becomes 6, and position 5 is
         * the submit row.
         */
        RiskCheckAdapter(Context context, List<ServerInfo> questions) {
            this.context = context;
            this.questions = questions;
            ServerInfo qLast = new ServerInfo();
            qLast.title = "last_item";
            this.questions.add(qLast);
        }

        public QuestionViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
            QuestionViewHolder holder = null;
            if (viewType == 0) {
                holder = new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                holder = new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
            return holder;
        }


        public void bindItem(QuestionViewHolder holder, int position) {
            holder.bind(questions.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position gets type 1. The same check drives the layout choice in
            // createItemViewHolder and the field lookups in QuestionViewHolder.
            return position == questions.size() - 1 ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }


        class QuestionViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private RadioGroup optionGroup;
            private LayoutInflater inflater = getLayoutInflater();
            private ServerInfo question;

            QuestionViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == 0) {
                    titleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    // Each button's tag is its 1-based option number set in bind, so url holds a
                    // string such as "2". Check changes before the first bind, when question is
                    // still null, are ignored.
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override//url 保存所选选项的序号
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (question != null) {
                                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                                question.url = String.valueOf(rb.getTag());
                                Logger.info(TAG, "onCheckedChanged: answer = " + question.url);
                            }
                        }
                    });
                } else {
                    View buttonSubmit = itemView.findViewById(R.id.button_submit);
                    buttonSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds the warning from every unanswered question's sortOrder. With
                            // questions 2 and 4 unanswered the text becomes "您还有第2,4," and then,
                            // after the trailing comma is dropped, "您还有第2,4题没有做完.".
                            StringBuilder wenti = new StringBuilder();
                            wenti.append("您还有第");//sortOrder 代表问题的序号
                            boolean zuoLe = true;
                            for (ServerInfo serverInfo : questions) {
                                //未作答的题目 url 为空
                                if (TextUtils.isEmpty(serverInfo.url) && !"last_item".equals(serverInfo.title)) {
                                    wenti.append(serverInfo.sortOrder).append(",");
                                    zuoLe = false;
                                }
                            }
                            if (!zuoLe) {//没有做完
                                wenti.deleteCharAt(wenti.length() - 1);
                                wenti.append("题没有做完.");
                                Toast.makeText(HuaBaoRiskCheckActivity.this, wenti.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Empties the builder so it can be reused for the answer string, which
                            // skips the sentinel. Two answered questions give "1:3;2:1;".
                            wenti.replace(0, wenti.length(), "");
                            for (ServerInfo serverInfo : questions) {
                                if ("last_item".equals(serverInfo.title)) {
                                    continue;
                                }
                                wenti.append(serverInfo.sortOrder).append(":").append(serverInfo.url).append(";");
                            }
                            Logger.info(TAG, "onClick: " + wenti.toString());
                            submitAnswers(wenti.toString());
                        }
                    });
                }
            }

            public void bind(ServerInfo question) {
                // The sentinel row only stores the item, since its view has no title or option
                // group.
                this.question = question;
                if (!"last_item".equals(this.question.title)) {//加载数据
                    List<String> options = question.labels;
                    titleView.setText(question.title);
                    int optionCount = optionGroup.getChildCount();
                    // Buttons are created only on the first bind of a row. Later binds keep the
                    // existing buttons and only replace the title and the checked state.
                    if (optionCount <= 0) {//加载Radiobutton
                        for (int i = 0; i < options.size(); i++) {
                            RadioButton rb = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                            rb.setTag(i + 1);
                            optionGroup.addView(rb);
                            rb.setText(options.get(i));
                        }
                    }
                    // Checks the first button whose 1-based position equals the stored url and
                    // stops. An empty url checks nothing. A url that is not a number throws from
                    // Integer.valueOf.
                    for (int i = 0; i < options.size(); i++) {//恢复上一次选择的选项
                        RadioButton button = (RadioButton) optionGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(question.url) && (Integer.valueOf(question.url) == i + 1)) {
                            button.setChecked(true);
                            return;
                        }
                    }

                }
            }
        }
    }


}
