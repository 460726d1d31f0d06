/*
 * Shows a user's agency messages in three lists: must-do, to-do and to-read. The extras choose
 * either the gp or the qq account and trade connection, and that choice holds for every request.
 * On start it queries messages with type "0". processMessage handles two replies with what 100.
 * Reply 153 rebuilds the item list and all three views. Reply 152 carries an access token, which
 * is Base64-encoded with the account id and signed, then opened with the selected item's URL in a
 * web view. That page opens only after a must-do or to-do item was clicked.
 */
package com.sellalia.ui.anxin.sdx;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.utils.Base64Utils;
import com.sellalia.utils.SignUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AnXinAgencyActivity extends BaseActivity {

    /**
     * tokenFlag is the message id sent with the token request whenever a must-do or to-do item is
     * clicked.
     */
    private String title, tokenFlag, tokenParams;
    private TextView titleView, mustDoCount, toDoCount, toReadCount;
    private ProgressBar progressBar;

    private LinearLayout mustDoContainer, toDoContainer, toReadContainer;
    List<AgencyItem> items = new ArrayList<>();
    private AgencyItem selectedItem;
    /**
     * When true, the gp account and connection are used for both requests and for acctCode; when
     * false, the qq ones are used.
     */
    private boolean fromGp = true;
    private String logTag = AnXinAgencyActivity.class.getSimpleName();
    /**
     * This is set by a click on a must-do or to-do item. The token reply opens a page only while
     * it is true and an item is selected.
     */
    private boolean pendingWebOpen = false;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.anxin_activity_agency);
    }

    /**
     * Both the back key and the on-screen back view end the activity with RESULT_OK.
     */
    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithSuccess();
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSuccess();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);
        mustDoContainer = (LinearLayout) findViewById(R.id.lin_bb);
        toDoContainer = (LinearLayout) findViewById(R.id.lin_db);
        toReadContainer = (LinearLayout) findViewById(R.id.lin_dy);
        mustDoCount = (TextView) findViewById(R.id.tv_bb);
        toDoCount = (TextView) findViewById(R.id.tv_db);
        toReadCount = (TextView) findViewById(R.id.tv_dy);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void initLogic() {
        // An empty flag is only logged; the message query is sent anyway.
        if (TextUtils.isEmpty(tokenFlag)) Log.d(logTag, "initData: flag is null");
        queryMessages("0");
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLayout() {
        final Intent intent = getIntent();
        if (intent != null) {
            tokenFlag = intent.getStringExtra("token_flag");
            title = intent.getStringExtra("title");
            // fromGp becomes true only when the extra equals "from_gp". If there is no intent, it
            // keeps its default of true.
            fromGp = intent.getStringExtra("from_where").equals("from_gp");
        }
    }

    @Override
    public void processMessage(Message msg) {
        if (msg.what == 100) {

            if (msg.arg1 == 153) {
                RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                int count = recordTable2.size();
                // The list is cleared before rows are added, so a repeated reply replaces the
                // items instead of appending to them. For each row index, getTailInt is called
                // before addItemFromMessage reads the fields.
                items.clear();
                for (int i = 0; i < count; i++) {
                    recordTable2.getTailInt(i);
                    addItemFromMessage(recordTable2);
                }
                showItems();
            } else if (msg.arg1 == 152) {
                RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                // The token is read from field 1865 and put in a JSON object with the account id.
                // That JSON is Base64-encoded and signed. tokenParams ends with "msgId=", so a
                // suffix of "42" yields "ENCRYTP_TOKEN=…&VALIDATE_TOKEN=…&msgId=42".
                final String token = recordTable2.getString(1865);
                JSONObject json = new JSONObject();
                try {
                    json.put("accessToken", token);
                    if (fromGp) {
                        json.put("acctCode", app.gpAccountInfo.basicInfo.accountId);
                    } else {
                        json.put("acctCode", app.qqAccountInfo.basicInfo.accountId);
                    }
                    String encryptedText = Base64Utils.encode(json.toString());
                    String validateValue = SignUtils.sign(encryptedText);
                    tokenParams = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s&msgId=", encryptedText, validateValue);
                    if (pendingWebOpen && selectedItem != null) {
                        Intent intent = new Intent(this, SdxWebViewActivity.class);
                        // With no suffix, the msgId parameter is left out of the token value
                        // entirely.
                        if (TextUtils.isEmpty(selectedItem.suffix)) {
                            intent.putExtra("TOKEN_VALUE",
                                    String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", encryptedText, validateValue));
                            intent.putExtra("ini_url", selectedItem.url);
                            startActivity(intent);
                        } else {
                            tokenParams += selectedItem.suffix;
                            intent.putExtra("TOKEN_VALUE", tokenParams);
                            intent.putExtra("ini_url", selectedItem.url);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showItems() {
        // Classification order matters. A mustDoFlag of "0" puts an item in must-do whatever its
        // state. Otherwise state "0" means to-do and state "1" means to-read. For example, flag
        // "0" with state "1" counts only as must-do. Items matching none of these are neither
        // counted nor shown.
        int mustDo = 0, toDo = 0, toRead = 0;
        for (AgencyItem item : items) {
            if ("0".equals(item.mustDoFlag)) {
                mustDo++;
            } else if ("0".equals(item.state)) {
                toDo++;
            } else if ("1".equals(item.state)) {
                toRead++;
            }
        }
        mustDoCount.setText("必办" + mustDo + "条");
        toDoCount.setText("待办" + toDo + "条");
        toReadCount.setText("待阅" + toRead + "条");
        // The containers are emptied first so that a repeated reply does not duplicate rows.
        mustDoContainer.removeAllViews();
        toDoContainer.removeAllViews();
        toReadContainer.removeAllViews();
        for (AgencyItem item : items) {
            TextView textView = new TextView(this);
            textView.setText(item.title);
            textView.setPadding(20, 10, 0, 0);
            textView.setTextColor(Color.BLACK);
            textView.setTag(item);
            TextView splitView = new TextView(this);
            // Each title is followed by a gray separator that is one pixel high, fills the width,
            // and has a margin of 4 above and below.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            p.topMargin = 4;
            p.bottomMargin = 4;
            splitView.setHeight(1);
            splitView.setBackgroundColor(Color.GRAY);
            if ("0".equals(item.mustDoFlag)) {
                mustDoContainer.addView(textView);
                mustDoContainer.addView(splitView, p);
            } else if ("0".equals(item.state)) {
                toDoContainer.addView(textView);
                toDoContainer.addView(splitView, p);
            } else if ("1".equals(item.state)) {
                toReadContainer.addView(textView);
                toReadContainer.addView(splitView, p);
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = (AgencyItem) v.getTag();
                    // Must-do and to-do items request a token. Their page opens later, when the
                    // token reply arrives in processMessage. To-read items only show a dialog with
                    // their content and a single button that dismisses it.
                    if ("0".equals(selectedItem.mustDoFlag) || "0".equals(selectedItem.state)) {
                        pendingWebOpen = true;
                        confirmMessage(tokenFlag);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("dialog_content", selectedItem.dialogContent);
                        args.putString("dialog_button", "0,确定|");
                        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "");
                    }
                }
            });
        }
    }

    /**
     * Reads one row's six string fields by their numeric field ids and appends them as a new
     * AgencyItem.
     */
    private void addItemFromMessage(RecordTable2 recordTable2) {
        String title = recordTable2.getString(1871);
        String suffix = recordTable2.getString(1869);
        String state = recordTable2.getString(1870);
        String url = recordTable2.getString(1873);
        String mustDoFlag = recordTable2.getString(1875);
        String dialogContent = recordTable2.getString(1882);
        AgencyItem item = new AgencyItem();
        item.title = title;
        item.suffix = suffix;
        item.state = state;
        item.url = url;
        item.mustDoFlag = mustDoFlag;
        item.dialogContent = dialogContent;
        items.add(item);
    }

    /**
     * Sets this activity's handler on the connection chosen by fromGp, then sends the message
     * query with that account's id and trade password.
     */
    private void queryMessages(final String type) {
        String account;
        if (fromGp) {
            app.mTradegpNet.setHandler(handler);
            account = app.gpAccountInfo.basicInfo.accountId;
            String password = app.gpAccountInfo.basicInfo.tradePassword;
            TradeRequests.queryMessages(app.mTradegpNet, account, password, type);
        } else {
            app.mTradeqqNet.setHandler(handler);
            account = app.qqAccountInfo.basicInfo.accountId;
            String password = app.qqAccountInfo.basicInfo.tradePassword;
            TradeRequests.queryMessages(app.mTradeqqNet, account, password, type);
        }
    }

    /**
     * Works the same way as queryMessages but requests a token for the given message id.
     * processMessage reads the token from replies whose arg1 is 152.
     */
    private void confirmMessage(String msgId) {
        String account;
        if (fromGp) {
            app.mTradegpNet.setHandler(handler);
            account = app.gpAccountInfo.basicInfo.accountId;
            String password = app.gpAccountInfo.basicInfo.tradePassword;
            TradeRequests.requestToken(app.mTradegpNet, account, password, msgId);
        } else {
            app.mTradeqqNet.setHandler(handler);
            account = app.qqAccountInfo.basicInfo.accountId;
            String password = app.qqAccountInfo.basicInfo.tradePassword;
            TradeRequests.requestToken(app.mTradeqqNet, account, password, msgId);
        }
    }

    /**
     * Holds the strings of one message row: its title, msgId suffix, state, page URL, must-do flag
     * and the content for the to-read dialog.
     */
    private static class AgencyItem {
        private String title;
        private String suffix;
        private String state;
        private String url;
        private String mustDoFlag;
        private String dialogContent;
    }
}
