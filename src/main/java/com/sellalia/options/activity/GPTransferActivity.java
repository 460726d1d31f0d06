/*
 * Runs a bank–securities transfer screen on top of BaseTransferActivity. On startup it reads two
 * lists of field keys from the trade config. It then points app.mTradegpNet's handler at this
 * activity and sends a bank account query and a holdings query. Replies come back through
 * processMessage, which routes them by what and arg1: the bank list fills transferList and selects
 * its first entry, a funds reply goes to passwordListener, and transfer replies show a serial
 * number and open SearchTransferActivity. Balance queries and transfers start in
 * showBankPasswordDialog, which stores any entered passwords in editPwd and fundPwd before
 * dispatchQuery builds the request.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class GPTransferActivity extends BaseTransferActivity {

    private static final String TAG = "GPTransferActivity";

    /**
     * Field keys parsed from the config section tra_银证转账, in the order of its c1..cN entries.
     */
    private List<Integer> traKeys = new ArrayList<>();
    /**
     * Field keys from config section f_303, in entry order. showSerialNumber reads index 0 and
     * logQueryResult reads indexes 0 and 6, so those replies need at least one and seven
     * configured entries, or get() throws IndexOutOfBoundsException.
     */
    private List<Integer> bankKeys = new ArrayList<>();

    /**
     * Bank password from the dialog's first field. It keeps its last value, empty at first, and
     * dispatchQuery sends it even when no dialog was shown.
     */
    private String editPwd = "";
    /**
     * Fund password from the dialog's second field, kept and reused the same way as editPwd.
     */
    private String fundPwd = "";
    private int flag = 0;

    @Override
    protected void initView() {
        super.initView();
        titleView.setText("银证转账");
    }

    @Override
    protected void initLogic() {
        super.initLogic();
        // The key lists are filled before the queries are sent, because the reply handlers index
        // into bankKeys.
        loadF303Keys();
        loadTraKeys();
        queryGpAccount();
        queryBalanceList();
    }

    private void loadF303Keys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // "cn" gives the entry count; if it is missing the count is 0 and bankKeys stays empty.
        int personCount = tradeCfg.getInt("f_303", "cn", 0);
        for (int i = 0; i < personCount; i++) {
            String itemValue = tradeCfg.getString("f_303", "c" + (i + 1), "");
            String fileName = QuoteUtils.getField(itemValue, 1, ',');
            // Field 3 of the comma-separated entry holds a colon-separated value, and its part 1
            // is parsed as the integer column key.
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            int filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.info(TAG, "filedKey:" + filedKey);
            bankKeys.add(filedKey);
        }
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        // Every reply closes the loading indicator that onConfirm opened, whatever its type.
        dismissLoading();
        switch (msg.what) {
            // A text reply for request 43 that mentions a serial number (流水号) opens the transfer
            // search screen after a 1000 ms delay posted on the handler.
            case 102:
                if (msg.arg1 == 43 && msg.obj instanceof String) {
                    String liushuihaoStr = (String) msg.obj;
                    if (liushuihaoStr.contains("流水号")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(GPTransferActivity.this, SearchTransferActivity.class);
                                startActivity(intent);
                            }
                        }, 1000);
                    }
                }
                break;
            case 100:
                Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                // For table replies, arg1 picks the parser: 40 is the bank list, 2 the
                // available-funds reply, 43 the balance result and 41 the transfer result.
                if (msg.arg1 == 40) {
                    if (msg.obj instanceof RecordTable) {
                        parseBankList((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 2) {
                    if (msg.obj instanceof RecordTable) {
                        onKqzjReceived((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 43) {
                    if (msg.obj instanceof RecordTable) {
                        logQueryResult((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 41) {
                    if (msg.obj instanceof RecordTable) {
                        showSerialNumber((RecordTable) msg.obj);
                    }
                }
                break;
        }
    }

    /**
     * Reads the first row at column bankKeys.get(0). The message is shown only if the serial is
     * non-empty, but the search screen opens either way.
     */
    private void showSerialNumber(RecordTable tableList) {
        tableList.seekFirst();
        String liushuihao = tableList.getString(bankKeys.get(0));
        Logger.info(TAG, "liushuihao:" + liushuihao);
        if (!TextUtils.isEmpty(liushuihao)) {
            showMessage("流水号：" + liushuihao);
        }
        Intent intent = new Intent(this, SearchTransferActivity.class);
        startActivity(intent);
    }

    /**
     * Logs the first row's serial (key index 0) and balance (key index 6) and changes no state.
     */
    private void logQueryResult(RecordTable tableList) {
        tableList.seekFirst();
        String liushuihao = tableList.getString(bankKeys.get(0));
        String ye = tableList.getString(bankKeys.get(6));
        Logger.info(TAG, "liushuihao:" + liushuihao + ";ye:" + ye);
    }

    /**
     * Command 0 is a balance query, 1 is bank to securities and 2 is securities to bank. Any other
     * value zeroes both flags and falls through to dispatchQuery, which ignores it.
     */
    public void showBankPasswordDialog(final int command) {
        if (currentInfo == null) {
            showToast("没有银行账号!");//没有银行账号，直接提示并返回
            return;
        }
        int bankPwdFlag = 0;
        int brokerPwdFlag = 0;
        switch (command) {
            case 0://余额
                bankPwdFlag = currentInfo.queryBankPwdFlag;
                brokerPwdFlag = currentInfo.queryBrokerPwdFlag;
                break;
            case 1://银行转证券
                bankPwdFlag = currentInfo.inBankPwdFlag;
                brokerPwdFlag = currentInfo.inFundPwdFlag;
                break;
            case 2://证券转银行
                bankPwdFlag = currentInfo.outBankPwdFlag;
                brokerPwdFlag = currentInfo.outFundPwdFlag;
                break;
            default:
                brokerPwdFlag = 0;
                bankPwdFlag = 0;
                break;
        }
        List<String> pwdMsgList = buildPasswordHints(bankPwdFlag, brokerPwdFlag);
        String egitPwdMsg = "";
        String fundPwdMsg = "";
        // With no hints there is no dialog, so the request goes out at once with the stored
        // passwords.
        if (pwdMsgList.size() < 1) {
            dispatchQuery(command);
        } else {
            // A single hint goes to the bank field if it mentions 银行. If it mentions 不能查询 the
            // request is cancelled with a toast; otherwise it becomes the fund hint. With two
            // hints the first is for the bank and the second for the fund. With more than two,
            // both hints stay empty but the dialog still opens.
            if (pwdMsgList.size() == 1) {
                String msg = pwdMsgList.get(0);
                if (msg.contains("银行")) {
                    egitPwdMsg = pwdMsgList.get(0);
                } else {
                    if (msg.contains("不能查询")) {
                        showToast("不支持查询！");
                        return;
                    } else {
                        fundPwdMsg = msg;
                    }

                }
            } else if (pwdMsgList.size() == 2) {
                egitPwdMsg = pwdMsgList.get(0);
                fundPwdMsg = pwdMsgList.get(1);
            }
            BankInputDialog bankInputDialog = new BankInputDialog(this);
            bankInputDialog.setTitle("请输入密码");
            bankInputDialog.setHints(egitPwdMsg, fundPwdMsg, new BankInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String editPwd, String fundPwd) {
                    // Both passwords are stored before dispatchQuery runs, because the request
                    // builders read the fields, not the callback arguments.
                    showLoading("请求数据,请稍后...");
                    GPTransferActivity.this.fundPwd = fundPwd;
                    GPTransferActivity.this.editPwd = editPwd;
                    Logger.debug("zjPwd==***,EditPwd==***");
                    dispatchQuery(command);
                }
            });
            bankInputDialog.show();

        }
    }

    private void dispatchQuery(int command) {
        switch (command) {
            case 0://余额
                queryBankBalance();
                break;
            case 1://银行转证券
                // Command 1 maps to transferType 1 (bank to securities) and command 2 to
                // transferType 0 (securities to bank).
                transferBank(1);
                break;
            case 2://证券转银行
                transferBank(0);
                break;
            default:
                break;
        }
    }

    //查询银行账户列表
    private void queryGpAccount() {
        // The handler is set again before each send so the reply reaches this activity's
        // processMessage.
        app.mTradegpNet.setHandler(handler);
        BankTransferBean bankTransferBean = new BankTransferBean();
        bankTransferBean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bankTransferBean.token = app.gpAccountInfo.basicInfo.tradePassword;
        // An empty bank code requests the bank list as a whole rather than one bank.
        bankTransferBean.bankCode = "";
        app.mTradegpNet.sendBankTransfer(bankTransferBean);
    }

    //查询银行余额
    private void queryBankBalance() {
        app.mTradegpNet.setHandler(handler);
        BankTransferBean bankTransferBean = new BankTransferBean();
        bankTransferBean.fundAccount = app.gpAccountInfo.basicInfo.accountId; //资金账号
        bankTransferBean.token = app.gpAccountInfo.basicInfo.tradePassword;
        // accountNo carries the bank code (column 20 of the list) and bankNo the bank account
        // (column 22). parseBankList leaves both at the first entry.
        bankTransferBean.bankCode = this.accountNo;
        bankTransferBean.bankAccount = this.bankNo;
        bankTransferBean.inputPwd = editPwd;
        bankTransferBean.fundPwd = fundPwd;
        bankTransferBean.currency = this.transferStatus;
        Logger.info("查询银行余额--yhbm:", "" + this.accountNo);
        app.mTradegpNet.sendBankTransfer43(bankTransferBean);
    }

    //证券银行互转
    private void transferBank(int flag) {
        // Builds a transfer request from the selected entry and the stored passwords, with
        // transferType set from the argument.
        app.mTradegpNet.setHandler(handler);
        BankTransferBean bankTransferBean = new BankTransferBean();
        bankTransferBean.fundAccount = app.gpAccountInfo.basicInfo.accountId; //资金账号
        bankTransferBean.token = app.gpAccountInfo.basicInfo.tradePassword;
        bankTransferBean.bankCode = this.accountNo;
        bankTransferBean.fundPwd = this.fundPwd;
        bankTransferBean.bankAccount = this.bankNo;
        bankTransferBean.inputPwd = this.editPwd;
        bankTransferBean.currency = this.transferStatus;
        bankTransferBean.transferType = flag;
        Logger.info("证券银行互转-zjzh:", bankTransferBean.fundAccount + "//***//***//***");
        Logger.info("证券银行互转-yhbm:", this.accountNo + this.transferStatus);
        app.mTradegpNet.sendBankTransfer41(bankTransferBean);
    }

    /**
     * Unlike transferBank, this takes the amount and both passwords as arguments and reads the
     * bank account from currentInfo. If currentInfo is null, bankAccount is left unset.
     */
    public void transferFunds(int flag, String amount, String zjPwd, String bankPwd) {
        app.mTradegpNet.setHandler(handler);
        //封装数据
        BankTransferBean bankTransferBean = new BankTransferBean();
        //资金帐号
        bankTransferBean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bankTransferBean.token = app.gpAccountInfo.basicInfo.tradePassword;
        //银行编码
        bankTransferBean.bankCode = this.accountNo;
        //资金密码
        bankTransferBean.fundPwd = zjPwd;
        if (currentInfo != null) {
            bankTransferBean.bankAccount = currentInfo.bankAccount;
        }
        bankTransferBean.inputPwd = bankPwd;
        bankTransferBean.currency = transferStatus;
        //转账金额
        bankTransferBean.transferAmount = amount;
        //转账方向 1 银行转证券 0 证券转银行
        bankTransferBean.transferType = flag;
        Logger.info(TAG, "证券银行互转: 资金账号： " + bankTransferBean.fundAccount + "//"
                + "账号密码： ***"
                + "资金密码： ***"
                + "银行账号：" + bankTransferBean.bankAccount
                + "资金输入密码： ***"
                + "");
        Logger.info(TAG, "证券银行互转： 银行编码 :" + bankTransferBean.bankCode + " 币种 " + transferStatus + "划转方向" + flag);
        app.mTradegpNet.sendBankTransfer41(bankTransferBean);
    }

    public void onKqzjReceived(RecordTable tableList) {
        tableList.seekFirst();
        // Column 29 of the first row is handed to passwordListener as a string, so that listener
        // must be set before this reply arrives.
        String kqzj = tableList.getString(29);
        Logger.info(TAG, "kqzj:" + kqzj);
        passwordListener.onPasswordInput(kqzj);
    }

    /**
     * Each row becomes one BankTransferBean that holds the bank name, code, currency, account and
     * the six password-requirement flags read by showBankPasswordDialog.
     */
    private void parseBankList(RecordTable tableList) {
        tableList.seekFirst();
        int count = tableList.size();
        for (int i = 0; i < count; i++) {
            tableList.getTailInt(i);
            BankTransferBean bankZJtoY = new BankTransferBean();
            String yhname = "";
            String bzname = "";
            // These fields are overwritten on every row. After the loop, accountNo and bankNo are
            // reset to the first entry, and so is transferStatus.
            bankNo = tableList.getString(22);
            yhname = tableList.getString(21);
            accountNo = tableList.getString(20);
            transferStatus = tableList.getInt(6);
            bzname = tableList.getString(15);

            bankZJtoY.queryBankPwdFlag = tableList.getInt(23);
            bankZJtoY.queryBrokerPwdFlag = tableList.getInt(42);
            bankZJtoY.outFundPwdFlag = tableList.getInt(24);
            bankZJtoY.outBankPwdFlag = tableList.getInt(25);
            bankZJtoY.inFundPwdFlag = tableList.getInt(26);
            bankZJtoY.inBankPwdFlag = tableList.getInt(27);
            bankZJtoY.extraFlag = tableList.getInt(29);
            Logger.info(TAG, "yhname:" + yhname + ",yhbm:" + accountNo + ",bz:" + transferStatus + ",bzname:" + bzname);
            Logger.info(TAG, "余额查询 银行密码标志:" + bankZJtoY.queryBankPwdFlag + ",余额查询 券商密码标志:" + bankZJtoY.queryBrokerPwdFlag + ",券转银 资金密码标志:" + bankZJtoY.outFundPwdFlag + ",券转银 银行密码标志:" + bankZJtoY.outBankPwdFlag + ",银转券 资金密码标志:" + bankZJtoY.inFundPwdFlag + ",银转券 银行密码标志:" + bankZJtoY.inBankPwdFlag);

            bankZJtoY.bankName = yhname;
            bankZJtoY.bankCode = accountNo;
            bankZJtoY.currency = transferStatus;
            bankZJtoY.bankAccount = bankNo;
            transferList.add(bankZJtoY);
        }
        // After the loop the first entry becomes the selection and is pushed to the fragment and
        // both listeners. With no rows, currentInfo and the listeners are left as they were.
        if (transferList.size() > 0) {
            accountNo = this.transferList.get(0).bankCode;
            bankNo = this.transferList.get(0).bankAccount;
            transferStatus = this.transferList.get(0).currency;
            currentInfo = this.transferList.get(0);
            refreshFragment(0);
            pageFragment.onTransferInfo(currentInfo);
            transferListener.onTransferInfo(currentInfo);
        }
    }

    private void queryBalanceList() {
        app.mTradegpNet.setHandler(handler);
        RecordEntry recordEntry = new RecordEntry();
        recordEntry.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        recordEntry.token = app.gpAccountInfo.basicInfo.tradePassword;
        // Holdings query for the securities account, with mode argument 1.
        app.mTradegpNet.sendHoldingQuery(recordEntry, 1);
    }

    private void loadTraKeys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Same parsing as loadF303Keys, but for the transfer section and into traKeys.
        int personCount = tradeCfg.getInt("tra_银证转账", "cn", 0);//字段的个数
        for (int i = 0; i < personCount; i++) {
            String itemValue = tradeCfg.getString("tra_银证转账", "c" + (i + 1), "");
            String fileName = QuoteUtils.getField(itemValue, 1, ',');//字段名称
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            int filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.info(TAG, "filedKey:" + filedKey);
            traKeys.add(filedKey);
        }
    }

}
