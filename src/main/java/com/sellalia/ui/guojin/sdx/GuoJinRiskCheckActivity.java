/*
 * Shows a risk-assessment questionnaire and submits the answers, using one of two trading accounts
 * chosen by the "from_where" extra. Loading is a chain of replies handled in processMessage. The
 * questions reply fills the question list and sends the answers request, whose reply attaches
 * option labels to questions by code and sends the paper request. The paper reply sets the title
 * and creates the adapter. The adapter's last row holds a submit button that checks every question
 * is answered, encodes the answers and sends them, keeping the string in pendingAnswers.
 * Server-described dialogs then let the user confirm that string, reset the answers or view a
 * level table, and a result dialog returns RESULT_OK and closes.
 */
package com.sellalia.ui.guojin.sdx;

import android.app.Activity;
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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.login.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class GuoJinRiskCheckActivity extends BaseActivity {

    private static final String TAG = "GuoJinRiskCheckActivity";

    /**
     * Exam type sent as the value of every request; the load chain and the submit all use "1".
     */
    private String examType  ="1";
    /**
     * Text and button spec of the tip dialog, copied from the reply with arg1 34. showTipDialog
     * reads them each time it opens, including when it is reopened from the risk table.
     */
    private String dialogContent;
    private String dialogButton;
    /**
     * Answer string from the last submitAnswers call; a tip-dialog button with value "5" resends
     * this same string through confirmSubmit.
     */
    private String pendingAnswers;
    /**
     * Address shown in the risk-level table dialog; when the reply carries none, a fixed default
     * page is used instead.
     */
    private String dataUrl;
    /**
     * Handed to the adapter as the same list object, so the placeholder row the adapter appends
     * also becomes the last entry here.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    private TextView titleView;
    private RiskCheckAdapter adapter;
    /**
     * Read from the "from_where" extra. 1 selects the qq account and connection in every request
     * method; any other value, including 0 when the key is absent, selects the gp ones.
     */
    private int fromWhere;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initView looks up views in this layout, so it relies on this content view being set
        // before it runs.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initView() {

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_back)).setText("");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        // View type 0 (question rows) gets a recycled pool of size zero, so a question holder is
        // never taken from the pool to bind a different question. bindQuestion only builds radio
        // buttons into an empty group, so a reused holder would keep another question's options.
        recycledViewPool.setMaxRecycledViews(0,0);

        titleView = (TextView) findViewById(R.id.tv_title);

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent and the list stays empty; the questions request is the
        // first step of the load chain that continues in processMessage.
        if (bundle != null)
        {
            try
            {
                fromWhere = bundle.getInt("from_where");
                requestQuestions(examType);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initListeners()
    {

    }

    @Override
    protected void initLogic()
    {

    }

    @Override
    public void processMessage(Message msg)
    {
        // Replies arrive with what 100 and are told apart by arg1; what 102 carries a message
        // string that is shown as a toast.
        switch (msg.what)
        {
            case 100:
                // Shows the final result: hides the loading indicator and puts the server's
                // message in a dialog whose button ends the screen with RESULT_OK.
                if (msg.arg1 == 6)
                {
                    dismissLoading();
                    RecordTable2 recordTab = (RecordTable2)msg.obj;
                    String msgErr = recordTab.getString(559);
                    showResultDialog(msgErr);
                }
                // This is a separate if, not an else-if, so it is also tested after the arg1 6
                // branch. The reply fills the tip dialog's text, buttons and table address before
                // the dialog is shown.
                if (msg.arg1 == 34)
                {
                    RecordTable2 recordTab = (RecordTable2)msg.obj;
                    dialogContent = recordTab.getString(559);
                    dialogButton = recordTab.getString(1855);
                    dataUrl = recordTab.getString(2054);
                    dataUrl = TextUtils.isEmpty(dataUrl)?"http://download.securities.example/qnx/pcfxcpdzb.html":dataUrl;

                    showTipDialog();
                }
                else if (msg.arg1 == 36)
                {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功" );
                    RecordTable2 recordTab = (RecordTable2) msg.obj;
                    questions.clear();
                    // Each row becomes one question. sortOrder is the 1-based row position and
                    // prefixes the title, so row 0 with content "X" becomes question 1 titled
                    // "1、X". The type field goes into level, which the adapter treats as single
                    // choice for 0 and multiple choice for 1.
                    for (int i = 0, len = recordTab.size(); i < len; i++)
                    {
                        // Called for each row index before the field reads; its return value is
                        // not used.
                        recordTab.getTailInt(i);

                        int id = recordTab.getInt(682);
                        String content = recordTab.getString(685);
                        int type = recordTab.getInt(683);

                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = id;
                        serverInfo.sortOrder = i + 1;
                        serverInfo.level = type;
                        serverInfo.title = serverInfo.sortOrder + "、" + content;
                        questions.add(serverInfo);
                    }
                    // The answers request is sent only after the question list is rebuilt, because
                    // its reply looks questions up by code.
                    requestAnswers(examType);
                }
                else if (msg.arg1 == 37)
                {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功" );
                    RecordTable2 recordTab = (RecordTable2) msg.obj;
                    // Each row is one option label, appended in reply order; that order fixes the
                    // 1-based tag each option gets in bindQuestion. Rows whose code matches no
                    // loaded question are dropped.
                    for (int i = 0, len = recordTab.size(); i < len; i++)
                    {
                        recordTab.getTailInt(i);
                        String label = recordTab.getString(687);
                        int level = recordTab.getInt(682);

                        ServerInfo serverInfo = ServerInfo.findByCode(level, questions);
                        if (serverInfo != null)
                        {
                            serverInfo.labels.add(label);
                        }
                    }
                    requestPaper(examType);
                }
                else if (msg.arg1 == 39)
                {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功" );
                    RecordTable2 recordTab = (RecordTable2) msg.obj;
                    // The paper's name from the reply becomes the screen title.
                    String examName = recordTab.getString(693);
                    titleView.setText(examName);

                    // With no questions the adapter is never created, so the list stays empty and
                    // resetAnswers would end the screen through its catch block.
                    if (questions != null && questions.size() > 0)
                    {
                        adapter = new RiskCheckAdapter(this, questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;

            case 102:
                if (msg.obj instanceof String)
                {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }
    /**
     * Set in initView and given an adapter only when the paper reply arrives.
     */
    RecyclerView recyclerView;

    /**
     * Buttons come from the server spec in dialogButton. Each click closes the dialog and acts on
     * the button's value: "5" confirms pendingAnswers, "4" clears the answers, "99" opens the risk
     * table, and any other value only closes the dialog.
     */
    private void showTipDialog()
    {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_button", dialogButton);
        bundle.putString("dialog_content", dialogContent);

        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem)
            {
                try
                {
                    dialog.dismiss();
                    if (buttonItem.value.equals("5"))
                    {
                        confirmSubmit(pendingAnswers);
                    }
                    else if (buttonItem.value.equals("4"))
                    {
                        resetAnswers();
                    }
                    else if (buttonItem.value.equals("99"))
                    {
                        showRiskTable();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The single confirm button sets RESULT_OK before finishing, so the calling screen receives
     * that result.
     */
    private void showResultDialog(String dialogContent)
    {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_content", dialogContent);
        bundle.putString("dialog_button", "5,确认|");

        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                try {
                    setResult(Activity.RESULT_OK);
                    dialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Shows the page at dataUrl. Confirming reopens the tip dialog, which is rebuilt from the same
     * stored text and buttons, so the user returns to the same choice.
     */
    private void showRiskTable()
    {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", dataUrl);
        bundle.putString("dialog_button", "5,确认|");

        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                try {
                    showTipDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 重置题目
     */
    private void resetAnswers()
    {
        // Clears url on every row and the chosen ids on multiple-choice rows, then rebinds all
        // rows so the widgets match. If the adapter was never created, the exception ends the
        // screen.
        try {
            for (ServerInfo item : adapter.items)
            {
                item.url = "";
                if (item.level == 1)
                {
                    item.ids.clear();
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * All five request methods share one shape. Each fills the id and trade password of the
     * account chosen by fromWhere, points that connection at this activity's handler, and then
     * sends.
     */
    private void requestQuestions(String exam_type)
    {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest data = new AccountRequest();
        data.value = exam_type;
        if (fromWhere == 1)
        {
            app.mTradeqqNet.setHandler(handler);
            data.code = app.qqAccountInfo.basicInfo.accountId;
            data.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.queryQuestions(data);
        }
        else
        {
            app.mTradegpNet.setHandler(handler);
            data.code = app.gpAccountInfo.basicInfo.accountId;
            data.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.queryQuestions(data);
        }
    }

    /**
     * Second step of the load chain, sent from the questions reply.
     */
    private void requestAnswers(String exam_type)
    {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest data = new AccountRequest();
        data.value = exam_type;
        if (fromWhere == 1)
        {
            app.mTradeqqNet.setHandler(handler);
            data.code = app.qqAccountInfo.basicInfo.accountId;
            data.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.queryAnswers(data);
        }
        else
        {
            app.mTradegpNet.setHandler(handler);
            data.code = app.gpAccountInfo.basicInfo.accountId;
            data.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.queryAnswers(data);
        }
    }

    /**
     * Third step, sent from the answers reply; its reply builds the list.
     */
    private void requestPaper(String exam_type)
    {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest data = new AccountRequest();
        data.value = exam_type;
        if (fromWhere == 1)
        {
            app.mTradeqqNet.setHandler(handler);
            data.code = app.qqAccountInfo.basicInfo.accountId;
            data.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.queryPaper(data);
        }
        else
        {
            app.mTradegpNet.setHandler(handler);
            data.code = app.gpAccountInfo.basicInfo.accountId;
            data.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.queryPaper(data);
        }
    }

    /**
     * Sends the answers in remark and stores them in pendingAnswers, so a later confirm button can
     * resend the identical string.
     */
    private void submitAnswers(String answers)
    {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest data = new AccountRequest();
        data.value = examType;
        data.remark = answers;
        pendingAnswers = answers;

        if (fromWhere == 1)
        {
            app.mTradeqqNet.setHandler(handler);
            data.code = app.qqAccountInfo.basicInfo.accountId;
            data.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.sendAnswers(data);
        }
        else
        {
            app.mTradegpNet.setHandler(handler);
            data.code = app.gpAccountInfo.basicInfo.accountId;
            data.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.sendAnswers(data);
        }
    }

    /**
     * Sends the same account fields and answer string as submitAnswers, but through the confirm
     * call. It is reached only from the tip dialog's "5" button.
     */
    private void confirmSubmit(String answers)
    {
        QlMobileApp app = QlMobileApp.getInstance();
        AccountRequest data = new AccountRequest();
        data.value = examType;
        data.remark = answers;

        if (fromWhere == 1)
        {
            app.mTradeqqNet.setHandler(handler);
            data.code = app.qqAccountInfo.basicInfo.accountId;
            data.name = app.qqAccountInfo.basicInfo.tradePassword;

            app.mTradeqqNet.confirmAnswers(data);
        }
        else
        {
            app.mTradegpNet.setHandler(handler);
            data.code = app.gpAccountInfo.basicInfo.accountId;
            data.name = app.gpAccountInfo.basicInfo.tradePassword;

            app.mTradegpNet.confirmAnswers(data);
        }

    }

    /**
     * Shows one row per question plus a trailing row holding the submit button; view type 1 marks
     * that last row and 0 marks question rows.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter
    {
        private List<ServerInfo> items;
        private Context context;

        /**
         * Appends the placeholder to the list passed in, which is the activity's questions list.
         * The placeholder is its last entry, so getItemViewType treats it as the button row.
         */
        public RiskCheckAdapter(GuoJinRiskCheckActivity context, List<ServerInfo> items)
        {
            this.context = context;
            this.items = items;

            // trailing placeholder row that holds the submit button
            ServerInfo item = new ServerInfo();
            item.title = "last_item";
            this.items.add(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId)
        {
            return inflateHolder(viewGroup, layoutId);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((RiskCheckViewHolder) holder, position);
        }

        /**
         * The int is the view type from getItemViewType, not a layout id. 0 inflates the question
         * layout, any other value the button layout, and the holder constructor wires the matching
         * widgets.
         */
        public RiskCheckViewHolder inflateHolder(ViewGroup viewGroup, int index)
        {
            if (index == 0)
            {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, viewGroup, false), index);
            }
            return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, viewGroup, false), index);
        }

        public void bindItem(RiskCheckViewHolder item, int i)
        {
            item.bindQuestion(items.get(i));
        }

        @Override
        public int getItemViewType(int position)
        {
            // Example: with 5 questions the list has 6 entries, so position 5 is type 1 and
            // positions 0 to 4 are type 0.
            return (position == items.size() - 1)?1:0;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        class RiskCheckViewHolder extends RecyclerView.ViewHolder
        {
            private LayoutInflater inflater = getLayoutInflater();
            private RadioGroup choiceGroup;
            private LinearLayout multiChoiceLayout;
            private TextView titleView;
            private ServerInfo question;

            /**
             * Question holders attach their radio listener once, here. Because bindQuestion
             * reassigns question, the listener always writes into whichever item is currently
             * bound.
             */
            RiskCheckViewHolder(View itemView, int index)
            {
                super(itemView);
                if (index == 0)
                {
                    titleView = (TextView) itemView.findViewById(R.id.txt_risk_check_item_title);
                    choiceGroup = (RadioGroup) itemView.findViewById(R.id.rg_check_datas);
                    multiChoiceLayout = (LinearLayout) itemView.findViewById(R.id.line_multiple_choose);

                    choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i)
                        {
                            if (question != null)
                            {
                                // The checked id is looked up inside the group, and an id that
                                // matches no button leaves the answer unchanged. The chosen
                                // button's tag, its 1-based option number, becomes the answer, so
                                // tag 2 gives "2".
                                RadioButton child = (RadioButton) radioGroup.findViewById(i);
                                if (child != null)
                                {
                                    question.url = String.valueOf(child.getTag());
                                }
                                Log.d(TAG, "onCheckedChanged: answer = " + question.url);
                            }
                        }
                    });
                }
                else
                {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("您还有第");
                            boolean b = true;
                            // Collects unanswered questions: single choice with an empty url, and
                            // multiple choice with no ids. The placeholder and any other level are
                            // skipped.
                            for (ServerInfo item : items)
                            {
                                if (item.level == 0)
                                {
                                    if (TextUtils.isEmpty(item.url) && !"last_item".equals(item.title))
                                    {
                                        builder.append(item.sortOrder);
                                        builder.append(",");
                                        b = false;
                                    }
                                }
                                else if (item.level == 1)
                                {
                                    if (!"last_item".equals(item.title) && item.ids.size() <= 0)
                                    {
                                        builder.append(item.sortOrder);
                                        builder.append(",");
                                        b = false;
                                    }
                                }
                            }
                            if (!b)
                            {
                                // Removes the trailing comma before the closing text. Example:
                                // with questions 2 and 5 unanswered, "您还有第2,5," becomes
                                // "您还有第2,5题没有做完.".
                                builder.deleteCharAt(builder.length() - 1);
                                builder.append("题没有做完.");
                                Toast.makeText(GuoJinRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                try
                                {
                                    // answers are encoded as "order:choice[,choice];" per question
                                    builder.replace(0, builder.length(), "");
                                    // Example: question 1 answered with option 2, and question 2
                                    // with options 1 and 3 checked in that order, gives
                                    // "1:2;2:1,3;". Ids keep click order, and every entry,
                                    // including the last, ends with ";".
                                    for (ServerInfo item : items)
                                    {
                                        if (!"last_item".equals(item.title))
                                        {
                                            builder.append(item.sortOrder).append(":");
                                            if (item.level == 0)
                                            {
                                                builder.append(item.url);
                                            }
                                            else if (item.level == 1)
                                            {
                                                for (int index = 0; index < item.ids.size(); index++)
                                                {
                                                    int id = item.ids.get(index);
                                                    // Commas go only between ids, so [1,3] yields "1,3".
                                                    if (index == item.ids.size() - 1)
                                                    {
                                                        builder.append(id);
                                                    }
                                                    else
                                                    {
                                                        builder.append(id).append(",");
                                                    }
                                                }
                                            }
                                            builder.append(";");
                                        }
                                    }
                                    Log.d(TAG, "onClick: " + builder.toString());
                                    submitAnswers(builder.toString());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
            }

            public void bindQuestion(ServerInfo item)
            {
                question = item;
                // The placeholder row has no question widgets, so binding stops after recording
                // it.
                if ("last_item".equals(question.title))
                {
                    return;
                }
                List<String> labels = item.labels;
                titleView.setText(item.title);
                if (item.level == 0)
                {
                    // Radio buttons are created only when the group is empty, so rebinding the
                    // same holder keeps its existing buttons. Each button gets a 1-based tag:
                    // labels A, B, C get tags 1, 2, 3.
                    int count = choiceGroup.getChildCount();
                    if (count <= 0)
                    {
                        for (int i = 0, len = labels.size(); i < len;)
                        {
                            RadioButton radio = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choiceGroup, false);
                            // i is incremented here rather than in the loop header, so
                            // labels.get(i - 1) reads the label for the tag just set.
                            radio.setTag(++i);
                            choiceGroup.addView(radio);
                            radio.setText(labels.get(i - 1));
                        }
                    }
                }
                else if (item.level == 1)
                {
                    // Each checkbox toggles its tag in item.ids: checking adds the tag and
                    // unchecking removes it.
                    for (int i = 0, len = labels.size(); i < len;)
                    {
                        final CheckBox check = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, choiceGroup, false);
                        check.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                if (check.getTag() == null)
                                {
                                    return;
                                }
                                int tag = Integer.valueOf(check.getTag().toString());
                                if (check.isChecked())
                                {
                                    item.ids.add(tag);
                                }
                                else
                                {
                                    try
                                    {
                                        // Passing an Integer removes by value, whereas an int
                                        // would remove by position. For example, unchecking tag 3
                                        // from ids [3,1] gives [1].
                                        item.ids.remove(Integer.valueOf(tag));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        check.setTag(++i);
                        multiChoiceLayout.addView(check);
                        check.setText(labels.get(i - 1));
                    }
                }

                // Restores widget state from the model after binding. The radio whose 1-based
                // position equals url is checked, and with no url every radio is unchecked.
                if (item.level == 0)
                {
                    for (int i = 0, len = labels.size(); i < len; i++)
                    {
                        RadioButton rb = (RadioButton) choiceGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(item.url))
                        {
                            if (Integer.valueOf(item.url) == i + 1)
                            {
                                rb.setChecked(true);
                            }
                        }
                        else
                        {
                            rb.setChecked(false);
                        }
                    }
                }
                else if (item.level == 1)
                {
                    // Ids are 1-based tags, so id p maps to child p - 1.
                    for (Integer p : item.ids)
                    {
                        ((CheckBox)multiChoiceLayout.getChildAt(p - 1)).setChecked(true);
                    }

                    if (item.ids.size() == 0)
                    {
                        for (int i = 0, len = multiChoiceLayout.getChildCount() - 1; i < len; i++)
                        {
                            ((CheckBox)multiChoiceLayout.getChildAt(i)).setChecked(false);
                        }
                    }
                }
            }

        }

    }
}
