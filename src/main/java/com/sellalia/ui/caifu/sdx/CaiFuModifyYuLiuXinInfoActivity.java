/*
 * Lets the user change the reserved information on the qq account. Ticking the checkbox enables
 * the modify button, which opens a dialog that is built once and then reshown. Its confirm button
 * sends the trimmed new text through TradeRequests.modifyReservedInfo. When processMessage gets
 * the arg1 60 reply, it copies the text into the cached account info, sets RESULT_OK and closes.
 */
package com.sellalia.ui.caifu.sdx;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.TradeRequests;

public class CaiFuModifyYuLiuXinInfoActivity extends BaseActivity {

    private EditText infoEdit;
    private Dialog dialog;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.caifu_ql_activity_modify_yuliu_info);
    }

    @Override
    protected void initView() {
        Button btn_modify = (Button) findViewById(R.id.btn_modify);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("修改预留信息");

        // Back returns RESULT_OK, the same result as a successful change.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
        // The modify button follows the checkbox. When it is ticked the button gets the page
        // background colour and is enabled; otherwise it gets the other colour and is disabled.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_modify.setBackgroundResource(R.color.ql_page_bg);
                    btn_modify.setEnabled(true);
                } else {
                    btn_modify.setBackgroundResource(R.color.color_79000000);
                    btn_modify.setEnabled(false);
                }
            }
        });
        btn_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is built on the first tap and reused afterwards. tv_info is filled
                // only at that time, so later openings show the reserved info as it was then.
                // setCancelable(false) leaves the cancel and confirm buttons as the only ways to
                // close it.
                if (dialog == null) {
                    dialog = new Dialog(CaiFuModifyYuLiuXinInfoActivity.this, R.style.dialog_transparent);
                    dialog.setContentView(R.layout.caifu_ql_dialog_modify_yuliu_info);
                    dialog.setCancelable(false);
                    final TextView tv_info = (TextView) dialog.findViewById(R.id.tv_info);
                    tv_info.setText(app.qqAccountInfo.basicInfo.reservedInfo);
                    infoEdit = (EditText) dialog.findViewById(R.id.et_info);

                    dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Blank or whitespace-only input shows a toast and sends nothing.
                            // Otherwise the handler is attached to the qq connection before the
                            // request, which carries the trimmed text, the account id and the
                            // trade password. The dialog stays open while the request is pending.
                            if (TextUtils.isEmpty(infoEdit.getText().toString().trim())) {
                                showToast("新预留信息不能为空！");
                                return;
                            }
                            app.mTradeqqNet.setHandler(handler);
                            TradeRequests.modifyReservedInfo(app.mTradeqqNet, infoEdit.getText().toString().trim(),
                                    app.qqAccountInfo.basicInfo.accountId, app.qqAccountInfo.basicInfo.tradePassword);
                        }

                    });
                }
                dialog.show();
            }
        });
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100: // 应答消息
                switch (msg.arg1) {
                    case 60:
                        // infoEdit is assigned when the dialog is built, and the request is sent
                        // only from that dialog. The field is read and trimmed again here, so it
                        // reflects its content at reply time.
                        app.qqAccountInfo.basicInfo.reservedInfo = infoEdit.getText().toString().trim();
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;
        }
    }
}
