/*
 * Lets the user change one kind of password for one of two accounts held by the app object. The
 * intent picks the account ("modfiy_pwd", default true, meaning the qq account) and the kind
 * ("pwd_type", where 1, 2 and 4 set the title). modfiyPwd checks the three fields and hands the
 * pair to submitPassword, which sends it through the matching trade net object with this
 * activity's handler as receiver. The reply comes back into processMessage, which on what 100 with
 * arg1 25 reports success, stores the new trade password in memory and clears the fields.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.ParamItem;

public class ModfiyPwdActivity extends BaseActivity {

    private int pwdType;// 密码类型
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private boolean useQqAccount = true;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_modfiy_pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the broker config asks for it, FLAG_SECURE is set as soon as the window exists, so
        // the password screen cannot be captured in screenshots or shown on non-secure displays.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initView() {
        useQqAccount = getIntent().getBooleanExtra("modfiy_pwd", true);
        // A missing extra gives -1, which matches none of the branches below and leaves the title
        // empty.
        pwdType = getIntent().getIntExtra("pwd_type", -1);
        String title = "";
        if (pwdType == 1) {
            title = "修改交易密码";
        } else if (pwdType == 4) {
            title = "修改口令密码";
        } else if (pwdType == 2) {
            title = "修改资金密码";
        }
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        oldPwdEdit = (EditText) findViewById(R.id.et_pwd);
        newPwdEdit = (EditText) findViewById(R.id.et_newPwd);
        confirmPwdEdit = (EditText) findViewById(R.id.et_confirmPwd);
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
            case 100:
                switch (msg.arg1) {
                    case 25:
                        showToast("修改成功");
                        // 修改内存中的交易密码
                        String newPwd = newPwdEdit.getText().toString().trim();
                        // Only kind 1 is mirrored in memory, because basicInfo.tradePassword is
                        // what later requests send as their login password; other kinds change
                        // nothing here.
                        if (useQqAccount) {
                            if (pwdType == 1) {
                                app.qqAccountInfo.basicInfo.tradePassword = newPwd;
                            }
                        } else {
                            if (pwdType == 1) {
                                app.gpAccountInfo.basicInfo.tradePassword = newPwd;
                            }
                        }
                        oldPwdEdit.setText("");
                        newPwdEdit.setText("");
                        confirmPwdEdit.setText("");
                        break;
                }
                break;
        }
    }

    @Override
    protected void initLayout() {

    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View view) {
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        // Only the trade password can be checked locally, against the stored value of the chosen
        // account; other kinds go to the server without a local check.
        if (pwdType == 1) {// 处理交易密码
            if (!oldPwd.equals((useQqAccount ? app.qqAccountInfo : app.gpAccountInfo).basicInfo.tradePassword)) {
                showToast("原密码输入错误");
                return;
            }
        }

        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Both values were trimmed, so "abc " and "abc" count as the same password here.
        if (TextUtils.equals(newPwd, oldPwd)) {
            showToast("新旧密码一致,请重新输入新交易密码");
            return;
        }

        submitPassword(oldPwd, newPwd, pwdType);
    }

    /**
     * Both branches fill a ParamItem the same way and differ only in which account and net object
     * they use; the handler is set before the call so the reply reaches processMessage.
     */
    private void submitPassword(String oldPwd, String newPwd, int pwdType) {
        showLoading("");
        if (useQqAccount) {
            app.mTradeqqNet.setHandler(handler);
            ParamItem paramItem = new ParamItem();
            paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId; // 资金账号
            // The currently stored trade password goes in password, while name and value carry the
            // old and new passwords and kind carries the password type.
            paramItem.password = app.qqAccountInfo.basicInfo.tradePassword; // 登录密码
            paramItem.name = oldPwd;
            paramItem.value = newPwd;
            paramItem.kind = pwdType;
            app.mTradeqqNet.changePassword(paramItem);
        } else {
            app.mTradegpNet.setHandler(handler);
            ParamItem paramItem = new ParamItem();
            paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId; // 资金账号
            paramItem.password = app.gpAccountInfo.basicInfo.tradePassword; // 登录密码
            paramItem.name = oldPwd;
            paramItem.value = newPwd;
            paramItem.kind = pwdType;
            app.mTradegpNet.changePassword(paramItem);
        }
    }
}
