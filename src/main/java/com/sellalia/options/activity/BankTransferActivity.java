/*
 * Runs a bank transfer screen in one of two modes taken from the launching intent:
 * bank/derivatives transfers sent through app.mTradeqqNet, or bank/securities transfers sent
 * through app.mTradegpNet. On start it loads field-key lists from the trade config and sends
 * bank-list, fund and transfer-record queries. Replies come back to processMessage, which routes
 * them on msg.what and msg.arg1 into the parse methods. parseBankList fills the bank list and the
 * current bank fields. The query and transfer buttons then go through showPasswordDialog, which
 * asks for any passwords the selected bank's flags require before dispatchTransfer sends the
 * request.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.common.bean.ExtraDataBean;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.options.fragment.BankTransferRecordFragment;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * 银行转账界面
 */
public class BankTransferActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BankTransferActivity";

    private ImageView bankIcon = null;
    private TextView bankNameText = null;
    private TextView balanceText = null;
    private EditText transferAmountEdit = null;
    private Button bankToStockBtn = null;
    private Button stockToBankBtn = null;
    private RelativeLayout bankItemLayout = null;
    private TextView queryBtn = null;
    private EditText capitalEdit = null;
    private TextView titleText = null;
    private TextView queryResultText = null;
    private TextView moneyInfoText = null;
    /**
     * Bank row whose password flags showPasswordDialog reads. It stays null until parseBankList
     * sees at least one row, and while it is null every query and transfer button stops at a
     * toast.
     */
    private BankTransferBean selectedBank = null;
    private BankTransferRecordFragment queryFragment = null;

    // 银行账号信息
    List<BankTransferBean> bankList = new ArrayList<>();
    /**
     * Code, account and currency of the current bank, copied into every balance query and transfer
     * request. parseBankList sets them from the first row of bankList (declared above, appended to
     * by parseBankList), and onActivityResult replaces them when the user picks another bank.
     */
    private String bankCode = null; // 银行code
    private String bankAccount = null; //银行帐号
    private int currencyCode; // 币种
    /**
     * Passwords from the last confirmed BankInputDialog. They are not cleared after a request, so
     * a later request whose flags need no dialog still sends these earlier values.
     */
    private String editPassword = "";
    private String capitalPassword = "";

    // true: 银衍转账, false: 银证转账
    private boolean isBankMode = true;

    /**
     * Parallel arrays: entry i of bankNames pairs with entry i of bankLogos, and both hold 14
     * entries.
     */
    private String[] bankNames = new String[]{"北京", "工商银行", "光大银行", "华夏", "建设银行", "交通", "民生", "农业银行", "浦发", "兴业", "邮政", "招商", "中国银行", "中信"};
    private int[] bankLogos = new int[]{R.mipmap.logo1, R.mipmap.logo2, R.mipmap.logo3, R.mipmap.logo4, R.mipmap.logo5, R.mipmap.logo6, R.mipmap.logo7, R.mipmap.logo8, R.mipmap.logo9, R.mipmap.logo10, R.mipmap.logo11, R.mipmap.logo12, R.mipmap.logo13, R.mipmap.logo14};

    /**
     * One ExtraDataBean per row of the last transfer-record reply, filled by parseTransferRecords.
     */
    private List<ExtraDataBean> bankItems = new ArrayList<>();
    /**
     * Column ids read from config sections by the load*Keys methods. parseTransferRecords reads
     * entries 0 to 4 of bankKeys or securityKeys, and the transfer reply parsers read entries 0
     * and 6 of flowKeys, so those sections need at least 5 and 7 columns.
     */
    private List<Integer> bankKeys = new ArrayList<>();
    private List<Integer> securityKeys = new ArrayList<>();
    private List<Integer> flowKeys = new ArrayList<>();
    /**
     * Rebuilt from scratch by loadFundKeys on every parseBankBalances call; fundNames holds the
     * display name for the same index in fundKeys.
     */
    private ArrayList<Integer> fundKeys;
    private ArrayList<String> fundNames;
    /**
     * Both lists are replaced with new, empty lists at the start of parseDescValues and
     * parseBankBalances, so each reply discards the previous values.
     */
    private ArrayList<String> descList;
    private ArrayList<String> valueList;
    private IniFile tradeCfg = null;
    /**
     * When true, the next parseBalance also runs parseBankBalances, which sets it back to false,
     * so it triggers at most once per true setting.
     */
    private boolean needBalanceRefresh = false;
    /**
     * Time of the last transfer-button tap, used by onClick for a 500 ms debounce.
     */
    private long lastClickTime = 0;
    /**
     * Set by onClick before the debounce check: 1 from the bank-to-stock button and 0 from the
     * other. dispatchTransfer reads it only in bank mode for dialog type 1.
     */
    private int transferDirection = 0; //0证转银，1银转证

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The view ids looked up in initView come from this layout.
        setContentView(R.layout.ql_activity_beak);
    }

    @Override
    protected void initView() {
        titleText = (TextView) findViewById(R.id.tv_title);
        bankIcon = (ImageView) findViewById(R.id.iv_beak_ic);
        bankNameText = (TextView) findViewById(R.id.tv_beak_yh);
        capitalEdit = (EditText) findViewById(R.id.et_beak_kzczj);
        transferAmountEdit = (EditText) findViewById(R.id.et_beak_zzje);
        queryBtn = (TextView) findViewById(R.id.btn_beak_cx);
        // balanceText is the balance-detail button; when configValue is 34, initLogic and
        // parseBalance turn it into a plain amount display instead.
        balanceText = (TextView) findViewById(R.id.btn_beak_xxcx);
        bankToStockBtn = (Button) findViewById(R.id.btn_beak_yhtoping);
        stockToBankBtn = (Button) findViewById(R.id.btn_beak_pingtoyh);
        bankItemLayout = (RelativeLayout) findViewById(R.id.rl_beak_yh);
        queryResultText = (TextView) findViewById(R.id.btn_beak_cx_text);
        moneyInfoText = (TextView) findViewById(R.id.txt_money_info);
    }

    @Override
    protected void initLogic() {
        //获取相关key
        loadTransferKeys();
        // All three key lists are filled before any request is sent, because the reply parsers
        // index into them.
        loadSecurityTransferKeys();
        loadF303Keys();

        String title;

        // isBankMode comes from the BankTrans_Stock extra read in initLayout and defaults to true;
        // it picks the title, the button labels and which net object every request uses.
        if (isBankMode) {
            title = "银衍转账";
            bankToStockBtn.setText("银行转衍生品");
            stockToBankBtn.setText("衍生品转银行");
        } else {
            title = "银证转账";
            bankToStockBtn.setText("银行转证券");
            stockToBankBtn.setText("证券转银行");
        }

        titleText.setText("" + title);
        setQueryVisible(true);

        // The loading indicator is dismissed at the top of processMessage, so the first reply of
        // any kind hides it.
        showLoading("请求数据,请稍后...");

        // Sends only the queries listed under funcN in the mode's config section, so the bank list
        // and fund replies arrive only if the config names them.
        if (isBankMode) {
            handleOptFuncs();
        } else {
            handleTraFuncs();
        }

        // Transfer records are requested once here and again after a successful transfer reply.
        queryTransferRecords();

        //创建查询Fragment
        Bundle bundle = new Bundle();
        // The record list fragment receives the mode under the key isBank, and replace swaps out
        // whatever fragment fl_beak_query held.
        bundle.putBoolean("isBank", isBankMode);
        queryFragment = BankTransferRecordFragment.newInstance(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_beak_query, queryFragment).commit();

        // With configValue 34 the balance button is relabelled and cleared, and its background is
        // removed; initListeners also leaves it without a click listener, so it only shows amounts
        // that parseBalance writes.
        if (configValue == 34) {
            moneyInfoText.setText("可转出资金:");
            balanceText.setText("");
            balanceText.setBackgroundResource(0);
        }

        // Sends a request only when configValue is 34; otherwise the fund amount comes only from
        // the funcN queries above.
        queryTransferableFunds();
    }

    /**
     * true shows the query button and hides the result text; false swaps them. parseTransferResult
     * uses false to show the returned amount in place of the button.
     */
    private void setQueryVisible(boolean value) {
        if (value) {
            queryResultText.setVisibility(View.GONE);
            queryBtn.setVisibility(View.VISIBLE);
        } else {
            queryResultText.setVisibility(View.VISIBLE);
            queryBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        queryBtn.setOnClickListener(this);
        bankToStockBtn.setOnClickListener(this);
        stockToBankBtn.setOnClickListener(this);
        bankItemLayout.setOnClickListener(this);
        // Matches initLogic: with configValue 34 the balance text becomes a plain value, so it
        // gets no click handler and openMoneyDetail can't be reached from it.
        if (configValue != 34)
            balanceText.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {
        // Read before initLogic uses isBankMode; a missing extra gives bank mode (true).
        isBankMode = getIntent().getBooleanExtra("BankTrans_Stock", true);
    }

    @Override
    public void processMessage(Message msg) {
        // Dismissed for every message, including ones with no matching branch, so a stray message
        // also hides a pending loading indicator.
        dismissLoading();

        // what 100 carries a RecordTable reply whose arg1 names the function; what 102 with arg1
        // 43 carries a text reply. Non-RecordTable objects under 100 are ignored by the instanceof
        // checks.
        switch (msg.what) {
            case 100:
                Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                // 查询银行列表
                if (msg.arg1 == 40) {
                    // Function 40 (bank info query, per handleOptFuncs) fills bankList and selects
                    // its first row.
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        if (recordTable != null) {
                            parseBankList(recordTable);
                        }
                    }
                } else if (msg.arg1 == 217) {
                    // 217 is the derivatives fund query and 2 the securities one (see
                    // handleOptFuncs and handleTraFuncs); both feed parseBalance.
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseBalance(recordTable);
                    }
                } else if (msg.arg1 == 2) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseBalance(recordTable);
                    }
                } else if (msg.arg1 == 43) {
                    // Shows column flowKeys[6] of this reply in place of the query button.
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseTransferResult(recordTable);
                    }
                } else if (msg.arg1 == 41) {
                    // A non-empty serial in the reply shows a toast and refreshes the transfer
                    // records.
                    if (msg.obj instanceof RecordTable) {
                        parseTransferSerial((RecordTable) msg.obj);
                    }
                    // 查询转账信息
                } else if (msg.arg1 == 44) {
                    // Transfer-record reply; rebuilds bankItems from the rows.
                    dismissLoading();
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseTransferRecords(recordTable);
                    }
                } else if (msg.arg1 == 2) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseBalance(recordTable);
                    }
                } else if (msg.arg1 == 254) {
                    // Fills descList and valueList from three fixed description/value column
                    // pairs.
                    if (msg.obj instanceof RecordTable) {
                        RecordTable recordTable = (RecordTable) msg.obj;
                        parseDescValues(recordTable);
                    }
                }
                break;
            // Only arg1 43 is handled here; after this case, control falls through into default,
            // which just breaks.
            case 102:
                if (msg.arg1 == 43) {
                    if (msg.obj instanceof String) {
                        String replyText = (String) msg.obj;
                        // Only a text reply containing the serial-number marker triggers a record
                        // refresh, delayed by 2000 ms on the shared handler.
                        if (replyText.contains("流水号")) {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryTransferRecords();
                                }
                            }, 2000);
                        }
                    }
                }
            default:
                break;
        }
    }

    /**
     * 解析银衍资金表数据
     */
    private void parseBankBalances(RecordTable record) {
        // Rows are read in index order. For each row, the column named by each fundKeys entry is
        // appended to descList, so 2 rows with 3 keys give 6 entries: row 0's three values, then
        // row 1's. valueList is reset and stays empty here.
        record.seekFirst();
        int count = record.size();

        Logger.debug(TAG, count + "---------------------");

        descList = new ArrayList<>();
        valueList = new ArrayList<>();

        // Reloaded on each call, so config changes between replies are picked up and old keys are
        // dropped.
        loadFundKeys();

        for (int i = 0; i < count; i++) {
            record.getTailInt(i);

            for (int j = 0; j < fundKeys.size(); j++) {
                String keyValue = record.getString(fundKeys.get(j));
                descList.add(keyValue);
            }
        }
        // Clears the one-shot flag so the next parseBalance does not repeat this parse.
        needBalanceRefresh = false;
    }

    /**
     * Reads the column count from key cn of section opt_银衍资金表 and then entries c1 to cN. For
     * example, cn=3 reads c1, c2, c3; a missing cn gives 0 rows and empty lists.
     */
    private void loadFundKeys() {
        int i, filedKey, row;
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        row = tradeCfg.getInt("opt_银衍资金表", "cn", 0);
        fundKeys = new ArrayList<>();
        fundNames = new ArrayList<>();
        for (i = 0; i < row; i++) {
            String key = "c" + (i + 1);
            String itemValue = tradeCfg.getString("opt_银衍资金表", key, "");
            // Each entry is comma-separated: the first field is the display name, and the third
            // field holds the column id as its first colon-separated part.
            String name = QuoteUtils.getField(itemValue, 1, ',');
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            fundKeys.add(filedKey);
            fundNames.add(name);
        }
    }

    /**
     * Each row adds three entries to each list, descriptions from columns 20, 22, 24 and values
     * from 21, 23, 25. Two rows give six entries per list, and index k of descList pairs with
     * index k of valueList.
     */
    private void parseDescValues(RecordTable recordTable) {

        recordTable.seekFirst();
        int count = recordTable.size();

        Logger.debug(TAG, count + "---------------------");

        descList = new ArrayList<>();
        valueList = new ArrayList<>();


        for (int i = 0; i < count; i++) {
            recordTable.getTailInt(i);

            String des1 = recordTable.getString(20);
            String value1 = recordTable.getString(21);
            String des2 = recordTable.getString(22);
            String value2 = recordTable.getString(23);
            String des3 = recordTable.getString(24);
            String value3 = recordTable.getString(25);

            descList.add(des1);
            descList.add(des2);
            descList.add(des3);

            valueList.add(value1);
            valueList.add(value2);
            valueList.add(value3);

            Logger.debug(TAG, " des1:" + des1 + " des2:" + des2 + " des3:" + des3);

            Logger.debug(TAG, " value1:" + value1 + " value2:" + value2 + " value3:" + value3);
        }
    }

    /**
     * Only configValue 34 sends a request: securities mode asks through queryGpFund, derivatives
     * mode through sendQqFundQuery.
     */
    private void queryTransferableFunds() {
        if (configValue == 34) {
            if (!isBankMode) {
                queryGpFund();
            } else {
                sendQqFundQuery();
            }
        }
    }

    /**
     * Securities mode opens MoneyDetailActivity with the query_type and is_stock extras;
     * derivatives mode opens MoneyInfoActivity with no extras.
     */
    private void openMoneyDetail() {
        if (!isBankMode) {
            //证券转账
            Intent intent = new Intent(this, MoneyDetailActivity.class);
            intent.putExtra("query_type", "tra_资金信息详情");
            intent.putExtra("is_stock", true);
            startActivity(intent);
        } else {
            //衍生品转账
            Intent intent = new Intent(this, MoneyInfoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Unlike the funcN-driven sendGpFundQuery, this shows a loading indicator and sends the
     * holding query with 0 instead of 1; the log masks the password.
     */
    public void queryGpFund() {
        showLoading("请求数据,请稍后...");
        // Every send method points its net object at this screen's handler just before sending, so
        // replies are handled by processMessage.
        app.mTradegpNet.setHandler(handler);

        RecordEntry bean = new RecordEntry();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.password = app.gpAccountInfo.basicInfo.tradePassword;

        app.mTradegpNet.sendHoldingQuery(bean, 0);
        Logger.info(TAG, "send_146_2bean.zjzh:" + bean.fundAccount + " bean.Pwd:******");
    }

    /**
     * Rows are appended to bankList, which is never cleared, so a second bank-list reply adds its
     * rows after the first set.
     */
    private void parseBankList(RecordTable recordTable) {
        recordTable.seekFirst();
        int count = recordTable.size();

        // Column map per row: 20 bank code, 21 name, 22 account, 6 currency, 15 currency name,
        // 23/42 query flags, 24/25 out flags, 26/27 in flags, 29 extra flag.
        for (int i = 0; i < count; i++) {
            recordTable.getTailInt(i);
            BankTransferBean bankTransferBean = new BankTransferBean();

            // bankCode, bankAccount and currencyCode are overwritten on every row. After the loop,
            // bankCode, bankAccount and currencyCode are reset to the first row's values.
            bankAccount = recordTable.getString(22); //银行账号
            String yhName = recordTable.getString(21); //银行名string
            bankCode = recordTable.getString(20); //银行编号
            currencyCode = recordTable.getInt(6); //币种
            String bzName = recordTable.getString(15); //币种名称

            //余额查询 银行密码标志
            bankTransferBean.queryBankPwdFlag = recordTable.getInt(23);
            //余额查询 券商密码标志
            bankTransferBean.queryBrokerPwdFlag = recordTable.getInt(42);
            //证转银 资金密码标志
            bankTransferBean.outFundPwdFlag = recordTable.getInt(24);
            //证转银 银行密码标志
            bankTransferBean.outBankPwdFlag = recordTable.getInt(25);
            //银转证 资金密码标志
            bankTransferBean.inFundPwdFlag = recordTable.getInt(26);
            //银转证 银行密码标志
            bankTransferBean.inBankPwdFlag = recordTable.getInt(27);

            bankTransferBean.extraFlag = recordTable.getInt(29);

            Logger.debug(TAG, "yhname:" + yhName + ",yhbm:" + bankCode + ",bz:" + currencyCode + ",bzname:" + bzName);
            Logger.debug(TAG,
                    "余额查询 银行密码标志:" + bankTransferBean.queryBankPwdFlag
                            + ",余额查询 券商密码标志:" + bankTransferBean.queryBrokerPwdFlag
                            + ",券转银 资金密码标志:" + bankTransferBean.outFundPwdFlag
                            + ",券转银 银行密码标志:" + bankTransferBean.outBankPwdFlag
                            + ",银转券 资金密码标志:" + bankTransferBean.inFundPwdFlag
                            + ",银转券 银行密码标志:" + bankTransferBean.inBankPwdFlag
            );

            bankTransferBean.bankName = yhName;
            bankTransferBean.bankCode = bankCode;
            bankTransferBean.currency = currencyCode;
            bankTransferBean.bankAccount = bankAccount;

            bankList.add(bankTransferBean);
        }

        // The first row becomes the selection. With no rows, selectedBank stays null and the query
        // and transfer buttons stop at a toast.
        if (bankList.size() > 0) {
            showBankName(bankList.get(0).bankName);
            bankCode = bankList.get(0).bankCode;
            bankAccount = bankList.get(0).bankAccount;
            currencyCode = bankList.get(0).currency;
            selectedBank = bankList.get(0);
        }
    }

    /**
     * Turns a bank flag (yhbz) and a broker flag (qsbz) into 0 to 2 prompts, with the bank prompt
     * always first. Bank 1 asks for the query password, bank 2 for the bank fund password; broker
     * 1 asks for the fund password, broker 2 for the trade password; 3 or any other value adds
     * nothing. For example, (1,2) gives two prompts and (0,0) gives none.
     */
    private List<String> getPasswordPrompts(int yhbz, int qsbz) {
        List<String> prompts = new ArrayList<>();

        switch (yhbz) {
            case 1:
                prompts.add("请输入银行查询密码");
                break;
            case 2:
                prompts.add("请输入银行资金密码");
                break;
            case 3:
                break;
            default:
                break;
        }
        switch (qsbz) {
            case 1:
                prompts.add("请输入资金密码");
                break;
            case 2:
                prompts.add("请输入交易密码");
                break;
            case 3:
                break;
            default:
                break;
        }
        // Only the pair (3,3) yields the single cannot-query marker, which showPasswordDialog
        // turns into a toast.
        if (yhbz == 3 && qsbz == 3) {
            prompts.add("不能查询");
        }
        Logger.debug("yhbz==" + yhbz + "qsbz==" + qsbz);
        return prompts;
    }

    /**
     * The icon is always login_icon, whatever the bank; a null name is shown as the text "null"
     * because of the string concatenation.
     */
    private void showBankName(String bankName) {
        bankNameText.setText("" + bankName);
        bankIcon.setBackgroundResource(R.mipmap.login_icon);
    }

    /**
     * 加载银衍转账字段key
     */
    private void loadTransferKeys() {
        // Same cn/cN format as loadFundKeys, but keys are appended to bankKeys, so calling it
        // twice doubles the list.
        int i, filedKey, row;
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        row = tradeCfg.getInt("opt_银衍转账", "cn", 0);
        for (i = 0; i < row; i++) {
            String key = "c" + (i + 1);
            String itemValue = tradeCfg.getString("opt_银衍转账", key, "");
            String name = QuoteUtils.getField(itemValue, 1, ',');
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            bankKeys.add(filedKey);
        }
    }

    /**
     * 加载银证转账字段key
     */
    private void loadSecurityTransferKeys() {
        // Same format as loadTransferKeys, for section tra_银证转账; the keys are appended to
        // securityKeys.
        int i, filedKey, row;
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        row = tradeCfg.getInt("tra_银证转账", "cn", 0);
        for (i = 0; i < row; i++) {
            String key = "c" + (i + 1);
            String itemValue = tradeCfg.getString("tra_银证转账", key, "");
            String name = QuoteUtils.getField(itemValue, 1, ',');
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            securityKeys.add(filedKey);
        }
    }

    /**
     * 加载 303 相关字段key
     */
    private void loadF303Keys() {
        // Same format for section f_303, appending to flowKeys; parseTransferResult needs at least
        // 7 entries and parseTransferSerial at least 1.
        int i, filedKey, row;
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        row = tradeCfg.getInt("f_303", "cn", 0);
        for (i = 0; i < row; i++) {
            String key = "c" + (i + 1);
            String itemValue = tradeCfg.getString("f_303", key, "");
            String name = QuoteUtils.getField(itemValue, 1, ',');
            String fileKeyValue = QuoteUtils.getField(itemValue, 3, ',');
            filedKey = QuoteUtils.getIntField(fileKeyValue, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            flowKeys.add(filedKey);
        }
    }

    /**
     * 期权 功能号
     */
    private void handleOptFuncs() {
        // Walks func1 to funcN (N from funcnum) in order. Each entry is "main,sub"; only main 146
        // with sub 40 or 217 sends anything, and an entry listed twice sends its query twice.
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        int number = tradeCfg.getInt("opt_银衍转账", "funcnum", 0);
        for (int i = 0; i < number; i++) {
            String key = "func" + (i + 1);
            String funcInfo = tradeCfg.getString("opt_银衍转账", key, "");
            // An entry like "146,40" parses to main 146 and sub 40 and so sends the bank info
            // query.
            int mainFunc = QuoteUtils.getIntField(funcInfo, 1, ',');
            int subFunc = QuoteUtils.getIntField(funcInfo, 2, ',');
            Logger.debug(TAG, "mainType:" + mainFunc + " childType:" + subFunc);

            //功能号： 40    查询银行信息
            if ((mainFunc == 146) && (subFunc == 40))
                sendQqBankInfoQuery();
            //功能号： 217    查询资金
            if ((mainFunc == 146) && (subFunc == 217))
                sendQqFundQuery();

        }
    }

    /**
     * 证券 功能号
     */
    private void handleTraFuncs() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        int number = tradeCfg.getInt("tra_银证转账", "funcnum", 0);
        for (int i = 0; i < number; i++) {
            String key = "func" + (i + 1);
            String funcInfo = tradeCfg.getString("tra_银证转账", key, "");
            int mainFunc = QuoteUtils.getIntField(funcInfo, 1, ',');
            int subFunc = QuoteUtils.getIntField(funcInfo, 2, ',');
            Logger.debug(TAG, "mainType:" + mainFunc + " childType:" + subFunc);

            //功能号： 40    查询银行信息
            if ((mainFunc == 146) && (subFunc == 40))
                sendGpBankInfoQuery();
            //功能号： 2    查询资金
            if ((mainFunc == 146) && (subFunc == 2))
                sendGpFundQuery();

        }
    }

    /**
     * Reads the single func entry of section f_303; only main 146 with sub 44 sends, through the
     * net object chosen by mode. It is called from initLogic, after a serial reply and 2 s after a
     * text reply.
     */
    private void queryTransferRecords() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        String funcInfo = tradeCfg.getString("f_303", "func", "");
        int mainFunc = QuoteUtils.getIntField(funcInfo, 1, ',');
        int subFunc = QuoteUtils.getIntField(funcInfo, 2, ',');
        Logger.debug(TAG, "mainType:" + mainFunc + " childType:" + subFunc);

        //功能号： 44    查询转账流水
        if ((mainFunc == 146) && (subFunc == 44)) {
            if (isBankMode)
                queryQqTransferDetail();
            else
                queryGpTransferDetail();
        }

    }

    public void parseBalance(RecordTable recordTable) {
        recordTable.seekFirst();

        String kyje = recordTable.getString(20);
        Logger.debug(TAG, "kqzj:" + kyje);

        // Column 20 is shown as the available funds, and the field is disabled so it can't be
        // edited.
        capitalEdit.setEnabled(false);
        capitalEdit.setText("" + kyje);

        // With configValue 34, securities mode shows column 21 and derivatives mode shows column
        // 20 in balanceText; an empty value shows "0.00". The text colour is copied from
        // moneyInfoText so it reads as a value, not a button.
        if (configValue == 34) {
            if (!isBankMode) {
                String yhye = TextUtils.isEmpty(recordTable.getString(21)) ? "0.00" : recordTable.getString(21);
                balanceText.setText(yhye);
            } else {
                String yhye = TextUtils.isEmpty(kyje) ? "0.00" : kyje;
                balanceText.setText(yhye);
            }
            balanceText.setTextColor(moneyInfoText.getCurrentTextColor());
        }

        // The one-shot extra parse reuses this same reply table.
        if (needBalanceRefresh) {
            parseBankBalances(recordTable);
        }
    }

    private void parseTransferResult(RecordTable recordTable) {
        recordTable.seekFirst();
        // Reads columns by config position (flowKeys[0] and flowKeys[6]), not by fixed ids, so
        // reordering f_303 changes which columns are shown.
        String liushuihao = recordTable.getString(flowKeys.get(0));
        String ye = recordTable.getString(flowKeys.get(6));

        setQueryVisible(false);
        queryResultText.setText("" + ye);

        Logger.debug(TAG, "liushuihao:" + liushuihao + ";ye:" + ye);
    }

    private void parseTransferSerial(RecordTable recordTable) {
        recordTable.seekFirst();
        String string = recordTable.getString(flowKeys.get(0));

        // An empty serial means the bank details were rejected: show the error and stop without
        // refreshing records.
        if ("".equals(string)) {
            showToast("银行信息错误");
            return;
        }

        Logger.debug(TAG, "liushuihao:" + string);
        showToast("流水号：" + string);

        // Only a non-empty serial refreshes the records.
        if (!TextUtils.isEmpty(string)) {
            queryTransferRecords();
        }
    }

    /**
     * 解析转账流水信息
     */
    private void parseTransferRecords(RecordTable record) {
        // Fills five columns per row from entries 0 to 4 of bankKeys in bank mode or securityKeys
        // otherwise, into column1 to column5 in that order.
        record.seekFirst();

        // Cleared first, so each reply replaces the list rather than appending to it.
        bankItems.clear();

        int count = record.size();
        for (int i = 0; i < count; i++) {
            record.getTailInt(i);
            ExtraDataBean item = new ExtraDataBean();
            String key1 = "";
            String key2 = "";
            String key3 = "";
            String key4 = "";
            String key5 = "";
            if (isBankMode) {
                key1 = record.getString(bankKeys.get(0));
                key2 = record.getString(bankKeys.get(1));
                key3 = record.getString(bankKeys.get(2));
                record.getInt(38); // 暂未作使用
                key4 = record.getString(bankKeys.get(3));
                key5 = record.getString(bankKeys.get(4));
                item.column4 = key4;
            } else {
                key1 = record.getString(securityKeys.get(0));
                key2 = record.getString(securityKeys.get(1));
                key3 = record.getString(securityKeys.get(2));
                key4 = record.getString(securityKeys.get(3));
                key5 = record.getString(securityKeys.get(4));
                item.column4 = key4;
            }

            item.column1 = key1;
            item.column2 = key2;
            item.column3 = key3;
            item.column5 = key5;

            bankItems.add(item);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the query button needs no amount, while both transfer buttons
        // require a non-blank amount first.
        int id = v.getId();
        if (id == R.id.tv_back) {
            finish();

        } else if (id == R.id.btn_beak_cx) {
            showPasswordDialog(0);

        } else if (id == R.id.btn_beak_yhtoping) {
            // The direction is recorded even when the debounce below ignores the tap.
            transferDirection = 1;
            Date date = new Date();
            // Debounce: a tap counts only if more than 500 ms passed since the previous tap, and
            // lastClickTime is updated on ignored taps too. For example, taps at t, t+300 and
            // t+700 give one dialog, since each gap is under 500 ms.
            if ((date.getTime() - lastClickTime) > 500) {
                lastClickTime = date.getTime();
                // Only blankness is checked here; the trimmed text is sent unchanged as the
                // transfer amount.
                if (TextUtils.isEmpty(transferAmountEdit.getText().toString().trim())) {
                    showToast("请输入转账金额！");
                    return;
                }
                showPasswordDialog(1);
            }
            lastClickTime = date.getTime();
        } else if (id == R.id.btn_beak_pingtoyh) {
            transferDirection = 0;
            Date date = new Date();
            if ((date.getTime() - lastClickTime) > 500) {
                lastClickTime = date.getTime();
                if (TextUtils.isEmpty(transferAmountEdit.getText().toString().trim())) {
                    showToast("请输入转账金额！");
                    return;
                }
                showPasswordDialog(2);
            }
            lastClickTime = date.getTime();
        } else if (id == R.id.rl_beak_yh) {
            // The picker opens only when banks are loaded. Request code 0 ties its result to
            // onActivityResult, and the cast works because bankList is created as an ArrayList.
            if (bankList.size() > 0) {
                Intent it = new Intent(this, BankNameActivity.class);
                Bundle bd = new Bundle();
                bd.putSerializable("Bank_Lst", (ArrayList<BankTransferBean>) bankList);
                it.putExtras(bd);
                startActivityForResult(it, 0);
            }
        } else if (id == R.id.btn_beak_xxcx) {
            openMoneyDetail();
        }
    }

    /**
     * dialogType 0 is the balance query, 1 bank-to-stock and 2 stock-to-bank; each reads its own
     * pair of password flags from selectedBank.
     */
    private void showPasswordDialog(final int dialogType) {
        if (selectedBank == null) {
            showToast("没有银行账号!");
            return;
        }

        Random r = new Random();
        int yhbz;
        int qsbz;
        switch (dialogType) {
            case 0:
                //余额查询 银行密码标志
                yhbz = selectedBank.queryBankPwdFlag;
                //余额查询 券商密码标志
                qsbz = selectedBank.queryBrokerPwdFlag;
                break;
            case 1:
                //银转证 银行密码标志
                yhbz = selectedBank.inBankPwdFlag;
                //银转证 资金密码类型
                qsbz = selectedBank.inFundPwdFlag;
                break;
            case 2:
                //证转银 银行密码标志
                yhbz = selectedBank.outBankPwdFlag;
                //证转银 资金密码类型
                qsbz = selectedBank.outFundPwdFlag;
                break;
            default:
                yhbz = 0;
                qsbz = 0;
                break;
        }

        // Bank prompts contain "银行" and broker prompts do not, so the text decides which dialog
        // field a single prompt uses.
        List<String> hints = getPasswordPrompts(yhbz, qsbz);
        String zjHint = "", editHint = "";

        // With no prompts the request is sent at once with the stored passwords, and no loading
        // indicator is shown.
        if (hints.size() < 1) {
            //显示验证窗口
            dispatchTransfer(dialogType);
        } else {
            if (hints.size() == 1) {
                // A lone bank prompt goes to the first field (zjHint) and a lone broker prompt to
                // the second; the cannot-query marker stops here with a toast.
                if (hints.get(0).contains("银行")) {
                    zjHint = hints.get(0);
                } else if (hints.get(0).contains("不能查询")) {
                    showToast("不支持查询！");
                    return;
                } else {
                    editHint = hints.get(0);
                }
            } else if (hints.size() == 2) {
                zjHint = hints.get(0);
                editHint = hints.get(1);
            }
            BankInputDialog confirmDialog = new BankInputDialog(this);
            confirmDialog.setTitle("请输入密码");
            // The dialog's second value (zjPwd) is stored as capitalPassword and sent as fundPwd;
            // the first (editPwd) is stored as editPassword and sent as inputPwd.
            confirmDialog.setHints(zjHint, editHint, new BankInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String editPwd, String zjPwd) {
                    showLoading("请求数据,请稍后...");
                    capitalPassword = zjPwd;
                    editPassword = editPwd;
                    Logger.debug("zjPwd==******,EditPwd==******");
                    //显示验证窗口
                    dispatchTransfer(dialogType);
                }
            });
            confirmDialog.show();

        }
    }

    /**
     * Types outside 0 to 2 send nothing.
     */
    private void dispatchTransfer(int dialogType) {
        if (isBankMode) {
            switch (dialogType) {
                case 0:
                    queryQqBankBalance();
                    break;
                case 1:
                    // In bank mode, type 1 passes transferDirection (1 after the bank-to-stock
                    // tap), while type 2 always passes 0.
                    transferQqSecurityToBank(transferDirection);
                    break;
                case 2:
                    transferQqSecurityToBank(0);
                    break;
            }
        } else {
            switch (dialogType) {
                case 0:
                    queryGpBankBalance();
                    break;
                case 1:
                    // Securities mode passes fixed directions: 1 for type 1 and 0 for type 2.
                    transferGpSecurityToBank(1);
                    break;
                case 2:
                    transferGpSecurityToBank(0);
                    break;
            }
        }
    }

    /**
     * 发送期权银行信息查询
     */
    private void sendQqBankInfoQuery() {
        // Account id and trade password come from app.qqAccountInfo; bankCode is sent empty.
        app.mTradeqqNet.setHandler(handler);

        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token = app.qqAccountInfo.basicInfo.tradePassword;
        bean.bankCode = "";  //银行编码

        app.mTradeqqNet.sendRequest40(bean);
    }

    /**
     * 发送证券银行信息查询
     */
    private void sendGpBankInfoQuery() {
        app.mTradegpNet.setHandler(handler);

        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.token = app.gpAccountInfo.basicInfo.tradePassword;
        bean.bankCode = "";  //银行编码

        app.mTradegpNet.sendBankTransfer(bean);
    }

    /**
     * 发送期权资金查询
     */
    private void sendQqFundQuery() {
        // Sends the 217 fund query for the derivatives account; the reply reaches parseBalance
        // through processMessage.
        app.mTradeqqNet.setHandler(handler);

        TradeRecordBase bean = new TradeRecordBase();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.password = app.qqAccountInfo.basicInfo.tradePassword;

        app.mTradeqqNet.sendTradeQuery217(bean);
    }

    /**
     * 发送证券资金查询
     */
    private void sendGpFundQuery() {
        app.mTradegpNet.setHandler(handler);

        RecordEntry bean = new RecordEntry();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.password = app.gpAccountInfo.basicInfo.tradePassword;

        // Passes 1 to the holding query, where queryGpFund passes 0.
        app.mTradegpNet.sendHoldingQuery(bean, 1);
    }

    /**
     * 发送期权银行余额查询
     */
    private void queryQqBankBalance() {
        // Uses the current bank fields and the passwords from the last dialog; the reply is
        // handled by parseTransferResult or the text branch of processMessage.
        app.mTradeqqNet.setHandler(handler);

        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.token = app.qqAccountInfo.basicInfo.tradePassword;
        bean.bankCode = bankCode;
        bean.bankAccount = bankAccount;
        bean.inputPwd = editPassword;
        bean.fundPwd = capitalPassword;
        bean.currency = currencyCode;

        Logger.debug("查询银行余额--yhbm:", bankCode + "");
        app.mTradeqqNet.sendRequest43(bean);
    }

    /**
     * 发送证券银行余额查询
     */
    private void queryGpBankBalance() {
        app.mTradegpNet.setHandler(handler);

        BankTransferBean bean = new BankTransferBean();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.token = app.gpAccountInfo.basicInfo.tradePassword;
        bean.bankCode = bankCode;
        bean.bankAccount = bankAccount;
        bean.inputPwd = editPassword;
        bean.fundPwd = capitalPassword;
        bean.currency = currencyCode;

        Logger.debug("查询银行余额--yhbm:", bankCode + "");
        app.mTradegpNet.sendBankTransfer43(bean);
    }

    /**
     * 发送期权查询转账明细
     */
    private void queryQqTransferDetail() {
        // Only the account id and trade password are sent; the reply fills bankItems through
        // parseTransferRecords.
        app.mTradeqqNet.setHandler(handler);

        BankTransferBean dataBean = new BankTransferBean();
        dataBean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        dataBean.token = app.qqAccountInfo.basicInfo.tradePassword;

        app.mTradeqqNet.sendRequest44(dataBean);
    }

    /**
     * 发送证券查询转账明细
     */
    private void queryGpTransferDetail() {
        app.mTradegpNet.setHandler(handler);

        BankTransferBean dataBean = new BankTransferBean();
        dataBean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        dataBean.token = app.gpAccountInfo.basicInfo.tradePassword;

        app.mTradegpNet.sendBankTransfer44(dataBean);
    }

    /**
     * 发送期权证券与银行之间互转，type: 0 证转银，1 银转证
     */
    private void transferQqSecurityToBank(int type) {
        app.mTradeqqNet.setHandler(handler);

        BankTransferBean dataBean = new BankTransferBean();
        dataBean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        dataBean.token = app.qqAccountInfo.basicInfo.tradePassword;
        dataBean.bankCode = bankCode;
        dataBean.fundPwd = capitalPassword;
        dataBean.bankAccount = bankAccount;
        dataBean.inputPwd = editPassword;
        dataBean.currency = currencyCode;
        // The amount is the trimmed text of the amount field, read at send time, so edits made
        // while the password dialog is open are included.
        dataBean.transferAmount = transferAmountEdit.getText().toString().trim();
        dataBean.transferType = type;

        Logger.debug(TAG, "证券银行互转: " + "资金账号： " + dataBean.fundAccount + "//账号密码： ******" + "资金密码： ******" + "银行账号：" + dataBean.bankAccount + "资金输入密码： ******");
        Logger.debug(TAG, "证券银行互转： " + "银行编码 :" + dataBean.bankCode + " 币种 " + dataBean.currency + "划转方向" + type);

        app.mTradeqqNet.sendRequest41(dataBean);
    }

    /**
     * 发送证券证券与银行之间互转，type: 0 证转银，1 银转证
     */
    private void transferGpSecurityToBank(int type) {
        app.mTradegpNet.setHandler(handler);

        BankTransferBean dataBean = new BankTransferBean();
        dataBean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        dataBean.token = app.gpAccountInfo.basicInfo.tradePassword;
        dataBean.bankCode = bankCode;
        dataBean.fundPwd = capitalPassword;
        dataBean.bankAccount = bankAccount;
        dataBean.inputPwd = editPassword;
        dataBean.currency = currencyCode;
        dataBean.transferAmount = transferAmountEdit.getText().toString().trim();
        dataBean.transferType = type;

        Logger.debug("证券银行互转-zjzh:", dataBean.fundAccount + "//******//******//******");
        Logger.debug("证券银行互转-yhbm:", bankCode + currencyCode);

        app.mTradegpNet.sendBankTransfer41(dataBean);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker with no result intent changes nothing.
        if (data == null)
            return;
        String bankName = data.getStringExtra("Bank_Name");
        // Only request code 0 (the bank picker) is handled. The name is shown even if no row
        // matches, and in that case the selected bank and its fields keep their old values.
        if (requestCode == 0) {
            showBankName(bankName);
            // The bank is matched by name, so the first entry with that name wins when two
            // accounts share a bank name.
            for (int i = 0; i < bankList.size(); i++) {
                if (bankName.equals(bankList.get(i).bankName)) {
                    bankCode = bankList.get(i).bankCode;
                    currencyCode = bankList.get(i).currency;
                    bankAccount = bankList.get(i).bankAccount;
                    //选择的记录
                    selectedBank = bankList.get(i);
                    break;
                }
            }
        }
    }
}
