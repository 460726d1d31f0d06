package com.sellalia.ui.lianxun.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.login.IntPair;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 联讯股票交易登录
 * 登录页面由LianXunQLLoginGpFragment完成，登录成功后按from_which_page跳转
 */
public class LianXunLoginForGPActivity extends BaseActivity {

    /**
     * -1 when from_which_page is missing. Then a login success sets no result and opens nothing.
     */
    private int fromWhichPage = -1;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_login_forall);
    }

    @Override
    protected void initView() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        ((TextView) findViewById(R.id.tv_title)).setText("股票交易登录");
    }

    @Override
    protected void initLogic() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, new LianXunQLLoginGpFragment()).commit();
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initLayout() {

    }

    @Override
    public void processMessage(Message msg) {

    }

    /**
     * 登录页面登录成功后发出IntPair(2, 3)，随后关闭本页面
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(IntPair event) {
        if (event.getFirst() == 2 && event.getSecond() == 3) {
            finishLoginFlow();
        }
    }

    private void finishLoginFlow() {
        if (fromWhichPage == 2 || fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 10) {
            // 988 is a custom result code that tells this caller apart from RESULT_OK.
            setResult(988);
        } else if (fromWhichPage == 5) { // 证券锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 14) { // 进入股票交易主界面
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhichPage == 18) { // 组合策略需期权与股票同一客户
            // TextUtils.equals treats two null ids as equal. The check needs both account infos to
            // be non-null.
            if (!TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
                showToast("期权与股票账户不一致");
                // On a mismatch the stock login is undone: the flag is cleared and the session
                // closed. The method returns without opening the policy screen.
                app.isGpLogin = false;
                app.mTradegpNet.closeSession();
                return;
            }
            // The caller's intent and its extras are forwarded to the policy trade screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
    }
}
