/*
 * Runs a transfer screen between a bank and the options trading account, built on
 * BaseTransferActivity. initLogic reads column keys from the trade config, then sends the requests
 * named by the funcN entries of the opt_银衍转账 section through app.mTradeqqNet, with this activity's
 * handler set as receiver. Replies come back to processMessage, which routes each table by arg1 to
 * parsing the account list, the capital figure, the bank balance or the transfer serial number.
 * confirmBankQuery asks for passwords through BankInputDialog when the selected account's flags
 * call for them, stores them, and then dispatchQuery sends the balance query or the transfer. The
 * shared fields accountNo, bankNo, transferStatus and currentInfo are set by parseBankAccounts and
 * read by the balance and transfer requests.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 银衍转账
 */

public class QQTransferActivity extends BaseTransferActivity {
    private static final String TAG = QQTransferActivity.class.getSimpleName();
    /**
     * Filled by loadFunctionTypes with one integer key per cN entry of the opt_银衍转账 section, in
     * entry order.
     */
    private List<Integer> optFieldKeys = new ArrayList<>();  //保存返回的列标记
    /**
     * Filled by loadF303Keys from the f_303 section. showSerialNumber reads index 0 and
     * showBalance reads index 6, so showBalance needs at least seven entries or the get call
     * throws IndexOutOfBoundsException.
     */
    private List<Integer> bankFieldKeys = new ArrayList<>();

    /**
     * Bank password and fund password typed into the password dialog. Both start empty and keep
     * their last values, so a later request that needs no dialog still sends whatever was entered
     * before.
     */
    private String editPwd = "";
    private String fundPwd = "";
    /**
     * Direction that dispatchQuery passes for query type 1. Nothing in this class changes it from
     * 0, which is also the direction type 2 passes.
     */
    private int transferDirection = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app config asks for it, FLAG_SECURE keeps this window out of screenshots and
        // screen recordings while bank and fund passwords are typed here.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        titleView.setText("银衍转账");
    }

    @Override
    protected void initLogic() {
        // The keys are loaded before queryAccountBalance sends any request, so bankFieldKeys is
        // already filled when the replies are decoded. loadFunctionTypes reads tradeCfg without a
        // null check, while the next two calls fetch it from app when it is null.
        super.initLogic();
        loadFunctionTypes();
        loadF303Keys();
        queryAccountBalance();
    }

    private void loadF303Keys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // The cn value gives the entry count and c1..cN hold the entries; a missing count gives 0
        // and adds no keys. For an entry whose comma field 3 reads 12:x, getIntField takes field 1
        // of that text split on ':', so key 12 is appended.
        int count = tradeCfg.getInt("f_303", "cn", 0);
        for (int i = 0; i < count; i++) {
            String col = "c" + (i + 1);
            String value = tradeCfg.getString("f_303", col, "");

            String name = QuoteUtils.getField(value, 1, ',');
            String type = QuoteUtils.getField(value, 3, ',');

            int fieldKey = QuoteUtils.getIntField(type, 1, ':');
            Logger.info(TAG, "filedKey:" + fieldKey);
            bankFieldKeys.add(fieldKey);
        }
    }

    @Override
    public void processMessage(Message msg) {
        // dismissLoading runs before the switch, so the spinner closes on every message, including
        // ones this class does not handle.
        super.processMessage(msg);
        dismissLoading();
        switch (msg.what) {
            case 102:
                // A text reply with arg1 43 that contains 流水号 opens the record screen after a 1000
                // ms delay posted on the handler. Any other text is ignored here.
                if (msg.arg1 == 43 && msg.obj instanceof String) {
                    if (((String) msg.obj).contains("流水号")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent mIntent = new Intent(QQTransferActivity.this, SearchTransferActivity.class);
                                mIntent.putExtra("transfer_type", "transfer_type_qq");
                                startActivity(mIntent);
                            }
                        }, 1000);

                    }
                }
                break;
            case 100:
                // Table replies are told apart by arg1, using the same numbers as the request
                // methods below: 40 is the account list, 217 the capital figure, 43 the balance
                // and 41 the transfer result. Any other arg1, or an obj that is not a RecordTable,
                // is dropped.
                Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                if (msg.arg1 == 40) {
                    if (msg.obj instanceof RecordTable) {
                        parseBankAccounts((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 217) {
                    if (msg.obj instanceof RecordTable) {
                        showCapitalAccount((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 43) {
                    if (msg.obj instanceof RecordTable) {
                        showBalance((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 41) {
                    if (msg.obj instanceof RecordTable) {
                        showSerialNumber((RecordTable) msg.obj);
                    }
                }
                break;
        }
    }

    private void showSerialNumber(RecordTable db) {
        db.seekFirst();
        // The serial number is read from the first row under key bankFieldKeys[0]. An empty value
        // ends with an error toast; otherwise the number is toasted and the record screen opens at
        // once.
        String LSH = db.getString(bankFieldKeys.get(0));
        if ("".equals(LSH)) {
            showToast("银行信息错误");
            return;
        }
        Logger.info(TAG, "liushuihao:" + LSH);
        showToast("流水号：" + LSH);
        if (!TextUtils.isEmpty(LSH)) {
            Intent mIntent = new Intent(QQTransferActivity.this, SearchTransferActivity.class);
            mIntent.putExtra("transfer_type", "transfer_type_qq");
            startActivity(mIntent);
        }
    }

    private void showBalance(RecordTable db) {
        db.seekFirst();
        db.getString(bankFieldKeys.get(0));
        // The balance is read from the first row under key bankFieldKeys[6]. An empty value shows
        // an error message in place of the result dialog.
        String balance = db.getString(bankFieldKeys.get(6));
        if (balance.isEmpty()) {
            showMessage("银行信息错误");
            return;
        }
        showConfirmDialog("查询成功", "余额: " + balance);
    }

    /**
     * queryType 0 takes the balance-query flags, 1 the in flags and 2 the out flags. Any other
     * value leaves both flags at 0 before they are turned into hints, and dispatchQuery then sends
     * nothing for it.
     */
    public void confirmBankQuery(final int queryType) {
        // currentInfo is set only when parseBankAccounts receives at least one row, so until the
        // account list arrives this method stops with a toast.
        if (currentInfo == null) {
            showToast("没有银行账号!");
            return;
        }

        int status_yhzs = 0;//银行密码
        int status_qszs = 0;//券商密码
        switch (queryType) {
            case 0:
                status_yhzs = currentInfo.queryBankPwdFlag;
                status_qszs = currentInfo.queryBrokerPwdFlag;
                break;
            case 1://转账
                status_yhzs = currentInfo.inBankPwdFlag;
                status_qszs = currentInfo.inFundPwdFlag;
                break;
            case 2:
                status_yhzs = currentInfo.outBankPwdFlag;
                status_qszs = currentInfo.outFundPwdFlag;
                break;
        }

        // buildPasswordHints, inherited from the base class, turns the two flags into prompt
        // texts; the checks below tell them apart only by their wording.
        List<String> passHintStr = buildPasswordHints(status_yhzs, status_qszs);

        // With no hints, the request goes out at once, using whatever editPwd and fundPwd already
        // hold.
        if (passHintStr.size() < 1) {
            dispatchQuery(queryType);
        } else {
            String pwd = "";
            String zjPwd = "";
            // With one hint, text containing 银行 becomes the bank prompt; otherwise text containing
            // 不能查询 ends with a toast and any other text becomes the fund prompt. With two hints,
            // the first is the bank prompt and the second the fund prompt. With more than two,
            // both prompts stay empty and the dialog still opens.
            if (passHintStr.size() == 1) {
                if (passHintStr.get(0).contains("银行")) {
                    pwd = passHintStr.get(0);
                } else {
                    if (passHintStr.get(0).contains("不能查询")) {
                        showToast("不支持查询！");
                        return;
                    } else {
                        zjPwd = passHintStr.get(0);
                    }
                }
            } else if (passHintStr.size() == 2) {
                pwd = passHintStr.get(0);
                zjPwd = passHintStr.get(1);
            }

            BankInputDialog builder = new BankInputDialog(QQTransferActivity.this);
            builder.setTitle("请输入密码");
            builder.setHints(pwd, zjPwd, new BankInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String bankPwd, String zjPwd) {
                    // The passwords are stored in the fields before dispatchQuery runs, because
                    // the request builders read them from the fields rather than from parameters.
                    showLoading("请求数据,请稍后...");
                    fundPwd = zjPwd;
                    editPwd = bankPwd;
                    Logger.debug("zjPwd==" + "***" + ",EditPwd==" + "***");
                    dispatchQuery(queryType);
                }
            });
            builder.show();
        }
    }

    /**
     * 0 sends the balance query. 1 transfers in transferDirection and 2 transfers in direction 0.
     * Other values do nothing.
     */
    private void dispatchQuery(int queryType) {
        switch (queryType) {
            case 0:
                queryBankBalance();
                break;
            case 1:
                transferFunds(transferDirection);
                break;
            case 2:
                transferFunds(0);
                break;
        }
    }

    public void showCapitalAccount(RecordTable db) {
        db.seekFirst();
        // Column 28 of the first row is handed to passwordListener from the base class, which must
        // be set before the 217 reply arrives.
        String kqzj = db.getString(28);
        Logger.info(TAG, "kqzj:" + kqzj);
        passwordListener.onPasswordInput(kqzj);
    }

    /**
     * Appends one bean per row without clearing transferList first, so repeat results add
     * duplicates. The first row becomes the selected account. The accountNo, bankNo and transferStatus fields end up
     * holding the last row's values until the first row's code, account and currency overwrite them.
     */
    private void parseBankAccounts(RecordTable db) {
        db.seekFirst();
        int num = db.size();
        for (int i = 0; i < num; i++) {
            db.getTailInt(i);
            BankTransferBean transfer = new BankTransferBean();
            bankNo = db.getString(22);
            String yhname = db.getString(21);
            accountNo = db.getString(20);
            transferStatus = db.getInt(6);
            String bzname = db.getString(15);

            transfer.queryBankPwdFlag = db.getInt(23);
            transfer.queryBrokerPwdFlag = db.getInt(42);
            transfer.outFundPwdFlag = db.getInt(24);
            transfer.outBankPwdFlag = db.getInt(25);
            transfer.inFundPwdFlag = db.getInt(26);
            transfer.inBankPwdFlag = db.getInt(27);
            transfer.extraFlag = db.getInt(29);

            Logger.info(TAG, "yhname:" + yhname + ",yhbm:" + accountNo+",bz:"+transferStatus+",bzname:"+bzname);
            Logger.info(TAG, "余额查询 银行密码标志:" + transfer.queryBankPwdFlag + ",余额查询 券商密码标志:" + transfer.queryBrokerPwdFlag +
                    ",券转银 资金密码标志:" + transfer.outFundPwdFlag + ",券转银 银行密码标志:" + transfer.outBankPwdFlag +
                    ",银转券 资金密码标志:" + transfer.inFundPwdFlag + ",银转券 银行密码标志:" + transfer.inBankPwdFlag);
            transfer.bankName = yhname;
            transfer.bankCode = accountNo;
            transfer.currency = transferStatus;
            transfer.bankAccount = bankNo;
            transferList.add(transfer);
        }

        // An empty reply selects nothing and leaves currentInfo as it was, so confirmBankQuery
        // keeps its earlier state. The base-class pageFragment and transferListener must be
        // non-null once any row arrives.
        if (transferList.size() > 0) {
            accountNo = transferList.get(0).bankCode;
            bankNo = transferList.get(0).bankAccount;
            transferStatus = transferList.get(0).currency;
            currentInfo = transferList.get(0);
            refreshFragment(0);
            pageFragment.onTransferInfo(currentInfo);
            transferListener.onTransferInfo(currentInfo);
        }
    }

    private void loadFunctionTypes() {
        // Same parsing as loadF303Keys, but over the opt_銀衍转账 section and into optFieldKeys.
        int count = tradeCfg.getInt("opt_银衍转账", "cn", 0);
        for (int i = 0; i < count; i++) {
            String col = "c" + (i + 1);
            String value = tradeCfg.getString("opt_银衍转账", col, "");

            String name = QuoteUtils.getField(value, 1, ',');
            String type = QuoteUtils.getField(value, 3, ',');

            int fieldKey = QuoteUtils.getIntField(type, 1, ':');
            Logger.info(TAG, "filedKey:" + fieldKey);
            optFieldKeys.add(fieldKey);
        }

    }

    private void queryAccountBalance() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Each funcN entry holds a main and a child type in comma fields 1 and 2. For example, an
        // entry of 146,40 sends the account-list request and 146,217 sends the capital request.
        // Entries matching neither send nothing, and a repeated entry sends its request again.
        int funcCount = tradeCfg.getInt("opt_银衍转账", "funcnum", 0);
        for (int i = 0; i < funcCount; i++) {
            String func = "func" + (i + 1);
            String value = tradeCfg.getString("opt_银衍转账", func, "");

            int mainType = QuoteUtils.getIntField(value, 1, ',');
            int childType = QuoteUtils.getIntField(value, 2, ',');
            Logger.info(TAG, "mainType:" + mainType + " childType:" + childType);

            if (mainType == 146 && childType == 40) {
                queryQqAccount();
            }
            if (mainType == 146 && childType == 217) {
                queryFundAccount();
            }
        }
    }

    /**
     * 证券银行互转，power 为划转方向
     */
    public void transferFunds(int power) {
        // Built from the account fields set by parseBankAccounts and the passwords from the
        // dialog, with power as transferType. Setting the handler first sends the reply back to
        // processMessage.
        showLoading(getString(R.string.loading));
        app.mTradeqqNet.setHandler(handler);
        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token = app.qqAccountInfo.basicInfo.tradePassword;
        bean.bankCode = accountNo;
        bean.fundPwd = fundPwd;
        bean.bankAccount = bankNo;
        bean.inputPwd = editPwd;
        bean.currency = transferStatus;
        bean.transferType = power;
        Logger.info(TAG, "证券银行互转: 资金账号： " + bean.fundAccount + "//账号密码： " + "***" + "资金密码： " + "***"
                + "银行账号：" + bean.bankAccount + "资金输入密码： " + "***");

        Logger.info(TAG, "证券银行互转： 银行编码 :" + bean.bankCode + " 币种 " + bean.currency + "划转方向" + power);
        app.mTradeqqNet.sendRequest41(bean);

    }

    /**
     * 使用传入的密码进行证券银行互转
     */
    public void transferFundsTo(int power, String banconame, String bankNo, String zjPwd) {
        // Here bean.fundPwd takes the bankNo parameter, and the parameter shadows the field of the
        // same name. inputPwd takes zjPwd.
        showLoading(getString(R.string.loading));
        // Unlike transferFunds, the amount comes from banconame and the bank account from
        // currentInfo. When currentInfo is null, bankAccount keeps the value the new bean starts
        // with.
        app.mTradeqqNet.setHandler(handler);
        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token = app.qqAccountInfo.basicInfo.tradePassword;
        bean.bankCode = accountNo;
        bean.fundPwd = bankNo;
        if (currentInfo != null) {
            bean.bankAccount = currentInfo.bankAccount;
        }
        bean.inputPwd =  zjPwd;
        bean.currency = transferStatus;
        bean.transferAmount = banconame;
        bean.transferType = power;
        Logger.info(TAG, "证券银行互转: 资金账号： " + bean.fundAccount + "//账号密码： " + "***" + "资金密码： " + "***"
                + "银行账号：" + bean.bankAccount + "资金输入密码： " + "***");

        Logger.info(TAG, "证券银行互转： 银行编码 :" + bean.bankCode + " 币种 " + bean.currency + "划转方向" + power);
        app.mTradeqqNet.sendRequest41(bean);
    }

    private void queryBankBalance() {
        // Sends the selected account's code, account and currency together with the passwords from
        // the dialog. The bean's transfer fields are not set for this query.
        showLoading(getString(R.string.loading_query));
        app.mTradeqqNet.setHandler(handler);
        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token = app.qqAccountInfo.basicInfo.tradePassword;
        // 余额查询
        bean.bankCode = accountNo;
        bean.bankAccount = bankNo;
        bean.inputPwd = editPwd;
        bean.fundPwd = fundPwd;
        bean.currency = transferStatus;

        Logger.info("查询银行余额--yhbm:", "" + accountNo);
        app.mTradeqqNet.sendRequest43(bean);
    }

    private void queryQqAccount() {
        showLoading(getString(R.string.loading_query));
        app.mTradeqqNet.setHandler(handler);
        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token = app.qqAccountInfo.basicInfo.tradePassword;
        // bankCode is sent empty. The table reply reaches parseBankAccounts through
        // processMessage.
        bean.bankCode = "";
        app.mTradeqqNet.sendRequest40(bean);
    }

    private void queryFundAccount() {
        // No spinner is shown here, unlike the other requests; the dismissLoading call in
        // processMessage still runs when the reply arrives.
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecord = new TradeRecordBase();
        tradeRecord.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeRecord.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendTradeQuery217(tradeRecord);
    }
}
