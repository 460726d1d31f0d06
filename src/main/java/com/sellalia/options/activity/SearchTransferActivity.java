/*
 * Lists bank transfer records for either the options (qq) or the stock (gp) trading channel,
 * chosen by the transfer_type extra, which is also saved to shared preferences as transferType.
 * initLayout sends the matching record request at once. initLogic then loads the column keys of
 * both config sections. The table reply with arg1 44 reaches parseRecords, which uses the keys of
 * the chosen channel to turn each row into an ExtraDataBean in records, so the keys must be loaded
 * before that reply is handled.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.ExtraDataBean;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.fragment.BankTransferRecordFragment;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchTransferActivity extends BaseActivity {
    private static final String TAG = SearchTransferActivity.class.getSimpleName();
    /**
     * Keys from the opt_银衍转账 section, used on the qq path. parseRecords reads indexes 0 to 4, so
     * the section needs at least five entries.
     */
    private List<Integer> qqFieldKeys = new ArrayList<>();
    /**
     * Keys from the tra_银证转账 section, used on the gp path, with the same five-entry need.
     */
    private List<Integer> bankFieldKeys = new ArrayList<>();
    private BankTransferRecordFragment queryFragment;
    private List<ExtraDataBean> records = new ArrayList<>();
    /**
     * Stays false when there is no intent or the extra is anything else, which selects the gp
     * path.
     */
    private boolean isQq = false;
    private IniFile tradeCfg = null;

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        if (intent != null) {
            // Any value other than transfer_type_qq, including a missing extra, selects the gp
            // path and stores transfer_type.
            isQq = "transfer_type_qq".equals(intent.getStringExtra("transfer_type"));
            if (isQq) {
                app.spUtils.putString("transferType", "transfer_type_qq");
            } else {
                app.spUtils.putString("transferType", "transfer_type");
            }
        }
        if (isQq) {
            queryQqTransferDetail();
        } else {
            queryGpTransferDetail();
        }

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_transfer);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("操作记录");
        Bundle bundle = new Bundle();
        // isBank is set to true for the record fragment added below.
        bundle.putBoolean("isBank", true);
        queryFragment = BankTransferRecordFragment.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_content, queryFragment).commit();
    }

    @Override
    protected void initLogic() {
        loadTransferKeys();
        loadSecurityTransferKeys();
    }

    private void loadTransferKeys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // The cn count gives the number of entries. For an entry whose comma field 3 reads 12:x,
        // key 12 is appended; a missing section adds no keys.
        int count = tradeCfg.getInt("opt_银衍转账", "cn", 0);
        for (int i = 0; i < count; i++) {
            String col = "c" + (i + 1);
            String value = tradeCfg.getString("opt_银衍转账", col, "");

            String name = QuoteUtils.getField(value, 1, ',');
            String type = QuoteUtils.getField(value, 3, ',');

            int fieldKey = QuoteUtils.getIntField(type, 1, ':');
            Logger.info(TAG, "filedKey:" + fieldKey);
            qqFieldKeys.add(fieldKey);
        }
    }

    private void loadSecurityTransferKeys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int count = tradeCfg.getInt("tra_银证转账", "cn", 0);
        for (int i = 0; i < count; i++) {
            String col = "c" + (i + 1);
            String value = tradeCfg.getString("tra_银证转账", col, "");

            String name = QuoteUtils.getField(value, 1, ',');
            String type = QuoteUtils.getField(value, 3, ',');

            int fieldKey = QuoteUtils.getIntField(type, 1, ':');
            Logger.info(TAG, "filedKey:" + fieldKey);
            bankFieldKeys.add(fieldKey);
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Only table replies with arg1 44 are handled, and the spinner is dismissed only
                // for those.
                if (msg.arg1 == 44) {
                    dismissLoading();
                    if (msg.obj instanceof RecordTable) {
                        parseRecords((RecordTable) msg.obj);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void parseRecords(RecordTable db) {
        db.seekFirst();
        // records is cleared first, so a repeated reply replaces the list instead of adding to it.
        records.clear();
        int num = db.size();
        for (int i = 0; i < num; i++) {
            db.getTailInt(i);

            String LSH;
            String Amount;
            String accountNo;
            String state;

            ExtraDataBean bean = new ExtraDataBean();

            if (isQq) {
                // On the qq path, keys 0 to 4 give the serial number, amount, account, date and
                // state. The gp path reads the same positions from bankFieldKeys.
                LSH = db.getString(qqFieldKeys.get(0));
                Amount = db.getString(qqFieldKeys.get(1));
                accountNo = db.getString(qqFieldKeys.get(2));
                db.getInt(38);
                String date = db.getString(qqFieldKeys.get(3));
                state = db.getString(qqFieldKeys.get(4));
                bean.date = date;
            } else {
                LSH = db.getString(bankFieldKeys.get(0));
                Amount = db.getString(bankFieldKeys.get(1));
                accountNo = db.getString(bankFieldKeys.get(2));
                bean.date = db.getString(bankFieldKeys.get(3));
                state = db.getString(bankFieldKeys.get(4));
            }

            bean.serialNo = LSH;
            bean.amount = Amount;
            bean.account = accountNo;
            bean.status = state;
            records.add(bean);
        }
    }

    private void queryGpTransferDetail() {
        // Each request first points its network object's handler at this activity, so the reply
        // reaches processMessage. The gp path uses gpAccountInfo and the qq path uses
        // qqAccountInfo.
        app.mTradegpNet.setHandler(handler);
        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.token = app.gpAccountInfo.basicInfo.tradePassword;
        app.mTradegpNet.sendBankTransfer44(bean);
    }

    private void queryQqTransferDetail() {
        app.mTradeqqNet.setHandler(handler);
        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token =  app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest44(bean);
    }
}
