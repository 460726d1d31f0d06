package com.sellalia.ui.guojin.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.login.IntPair;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 国金期权交易登录
 * 登录页面由GuoJinQLLoginQQFragment完成，登录成功后按from_which_page跳转
 */
public class GuoJinLoginForQQActivity extends BaseActivity {

    /**
     * -1 when the caller gave no from_which_page. No branch of finishLoginFlow matches it.
     */
    private int fromWhichPage = -1;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_login_forall);
    }

    @Override
    protected void initView() {
        // Read before the login fragment is added, so a success event always sees the caller's
        // value.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        ((TextView) findViewById(R.id.tv_title)).setText("期权交易登录");
    }

    @Override
    protected void initLogic() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, new GuoJinQLLoginQQFragment()).commit();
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
     * 登录页面登录成功后发出IntPair(1, 3)，随后关闭本页面
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(IntPair event) {
        if (event.getFirst() == 1 && event.getSecond() == 3) {
            finishLoginFlow();
        }
    }

    private void finishLoginFlow() {
        // These callers get a result code and no new screen. 986 and 985 are codes their
        // onActivityResult tells apart from RESULT_OK.
        if (fromWhichPage == 2 || fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 15) {
            setResult(985);
        } else if (fromWhichPage == 5) { // 证券锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 6) { // 资金帐户转帐
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromWhichPage == 7) { // 历史委托查询
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromWhichPage == 8) { // 行权处理
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromWhichPage == 13) { // 点选交易进入交易主界面
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromWhichPage == 19) { // 登录成功跳转到策略页面
            // The caller's own intent is reused, so its extras reach the policy screen unchanged.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) { // 登录成功跳转到涨跌幅排行页面
            // The same reuse applies here: the rise/fall ranking gets the caller's extras.
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }
}
