/*
 * Drives a screen for automatic option-exercise settings. A two-tab area shows a position list and
 * a modify list as child fragments, and a row picked there fills the form through applyJsonConfig
 * or applyConfig. The form's drop-down popups are built from trade ini sections. Each request goes
 * out through app.mTradeqqNet after it is pointed at this fragment's handler, and processMessage
 * routes the replies by msg.arg1. The shared state is config (the row being edited), configJson
 * (its saved snapshot) and the selected index of each list; a submit first opens
 * OrderConfirmDialog and sends only after confirmation.
 */
package com.sellalia.options.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.ConditionItem;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.TradeRecord;
import com.sellalia.common.bean.TypeItem;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.AssetFileUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动行权设置
 */
public class AutoExerciseFragment extends BaseFragment implements View.OnClickListener {

    // 协议
    private LinearLayout agreeLayout;
    /**
     * mainLayout and agreeLayout are always switched as a pair: one is made VISIBLE while the
     * other is made GONE, both in updateRiskVisibility and in applyJsonConfig.
     */
    private LinearLayout mainLayout;
    private TextView contentText;
    private Button agreeButton;

    // 持仓查询/修改
    private RadioGroup tabGroup;
    private ImageView cursorImage;
    /**
     * Pixel gap left of the cursor inside its tab, set by initCursor so the cursor sits centred;
     * TabCheckedListener also uses it to compute the distance of one tab step.
     */
    private int cursorOffset = 0;
    /**
     * Cursor width in dp, turned into pixels with DensityUtils.dp2px wherever it is used; it must
     * match the cursor image width for the centring math to hold.
     */
    private int cursorWidthDp = 60;
    /**
     * Index of the tab now shown, or -1 before the first selection; it is also an index into
     * fragments and the start point of the cursor animation.
     */
    private int currentTab = -1;
    private int tabWidth = 0;
    private String[] tabTitles = {"持仓", "修改"};
    /**
     * Order must match tabTitles and the radio-button ids: index 0 is the position list and index
     * 1 is the modify list.
     */
    private List<BaseFragment> fragments;
    private AutoExercisePositionFragment positionFragment;

    // 信息
    private TextView nameText, percentText;
    private LinearLayout settingWayLayout, typeLayout, codeLayout, hylbLayout, operTypeLayout, parmLayout, clTypeLayout;
    private LinearLayout clValueLayout, policyNumLayout;
    private EditText codeEdit, clValueEdit, numEdit;
    private TextView settingWayText, typeText, hylbText, operTypeText, clTypeText;
    private Button submitButton;

    /**
     * Each index is a position in the matching SparseArray below, read with valueAt, not a code
     * from the ini file. They start at 0 and are changed by ItemClickListener or by the apply
     * methods.
     */
    private int settingWayIndex = 0;
    private int typeIndex = 0;
    private int hylbIndex = 0;
    private int operTypeIndex = 0;
    private int clTypeIndex = 0;
    private PopupWindow settingWayPopup, typePopup, hylbPopup, operTypePopup, clTypePopup;

    /**
     * The row being edited. It is replaced by applyJsonConfig, by applyConfig and on each
     * setting-way pick, and submitAgreement and showOrderConfirm read it to build the request and
     * the summary.
     */
    private QueryRow config = new QueryRow();
    /**
     * JSON copy of the row as it was applied. ItemClickListener rebuilds config from it on each
     * setting-way pick, so fields that updateByMarketType cleared for one way come back when
     * another way is chosen.
     */
    private String configJson = null;

    /**
     * createPopup fills each list with keys 0..num-1 in file order, so valueAt(i) and get(i) name
     * the same entry. Both the kzkg and kzkg1 sections write into operTypeItems.
     */
    private SparseArray<SettingOption> operTypeItems = new SparseArray<>();
    private SparseArray<SettingOption> clTypeItems = new SparseArray<>();
    private SparseArray<SettingOption> settingWayItems = new SparseArray<>();
    private SparseArray<SettingOption> typeItems = new SparseArray<>();
    private SparseArray<HyItem> hylbItems = new SparseArray<>();

    @Override
    public int getLayoutId() {
        // When getQSIDFromMIniFile returns 85 the alternate layout is used; the same check
        // switches several branches further down.
        if (app.getQSIDFromMIniFile() == 85) {
            return R.layout.ql_fragment_auto_exercise1;
        } else {
            return R.layout.ql_fragment_auto_exercise;
        }
    }

    @Override
    public void initViews() {
        agreeLayout = (LinearLayout) rootView.findViewById(R.id.ll_agree);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.ll_main);
        contentText = (TextView) rootView.findViewById(R.id.tv_content);
        agreeButton = (Button) rootView.findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(this);

        nameText = (TextView) rootView.findViewById(R.id.tv_hyName);
        settingWayLayout = (LinearLayout) rootView.findViewById(R.id.ll_settingWay);
        settingWayLayout.setOnClickListener(this);
        settingWayText = (TextView) rootView.findViewById(R.id.tv_settingWay);
        typeLayout = (LinearLayout) rootView.findViewById(R.id.ll_zqlb);
        typeLayout.setOnClickListener(this);
        typeText = (TextView) rootView.findViewById(R.id.tv_zqlb);
        codeLayout = (LinearLayout) rootView.findViewById(R.id.ll_zqdm);
        codeEdit = (EditText) rootView.findViewById(R.id.et_zqdm);
        hylbLayout = (LinearLayout) rootView.findViewById(R.id.ll_hylb);
        hylbLayout.setOnClickListener(this);
        hylbText = (TextView) rootView.findViewById(R.id.tv_hylb);
        operTypeLayout = (LinearLayout) rootView.findViewById(R.id.ll_operType);
        operTypeLayout.setOnClickListener(this);
        operTypeText = (TextView) rootView.findViewById(R.id.tv_operType);

        parmLayout = (LinearLayout) rootView.findViewById(R.id.ll_parm);
        clTypeLayout = (LinearLayout) rootView.findViewById(R.id.ll_clType);
        clTypeLayout.setOnClickListener(this);
        clTypeText = (TextView) rootView.findViewById(R.id.tv_clType);
        clValueLayout = (LinearLayout) rootView.findViewById(R.id.ll_clValue);
        clValueEdit = (EditText) rootView.findViewById(R.id.et_clValue);
        percentText = (TextView) rootView.findViewById(R.id.tv_percent);
        policyNumLayout = (LinearLayout) rootView.findViewById(R.id.line_policy_num);
        numEdit = (EditText) rootView.findViewById(R.id.et_num);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rl_tab);
        // Hiding the protocol-quantity row also turns off the quantity check in onClick, because
        // that check tests isShown.
        if (configValue == 85) {
            policyNumLayout.setVisibility(View.GONE);
        }

        getActivity().getBaseContext().getResources();
        ColorStateList csl = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);

        // Each tab gets an equal share of the screen width; for example, 1080 px over two titles
        // gives 540 px per button.
        int width = screenWidth / tabTitles.length;

        for (int i = 0, len = tabTitles.length; i < len; i++) {
            RadioButton radioButton = new RadioButton(context);
            // Each button's id equals its index, which TabCheckedListener relies on both to pick
            // fragments.get(checkedId) and to place the cursor.
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles[i]);
            radioButton.setTextColor(csl);
            radioButton.setTextSize(18f);
            tabGroup.addView(radioButton, width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Order matters: fragments must exist before any tab is checked, and initCursor must run
        // before TabCheckedListener is created, because that listener reads cursorOffset in its
        // field initializer.
        initFragments();
        initCursor();
        tabGroup.setOnCheckedChangeListener(new TabCheckedListener());

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int before) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps config.underlyingCode in step with the box on every change, including
                // changes made by setText in this class. Once config is replaced, the new object
                // receives only the edits made after that.
                config.underlyingCode = s.toString();
            }
        });
    }

    @Override
    public void initData() {
        // Checking the first button fires TabCheckedListener, which adds and shows the position
        // fragment and sets currentTab to 0.
        ViewGroup group = tabGroup;
        View view = group.getChildAt(0);
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setChecked(true);
        }
        // The popups are built after the tab check. Each call also fills its SparseArray and shows
        // the first entry's label as the default; a null result leaves that drop-down without a
        // popup.
        settingWayPopup = createPopup("szfs");
        typePopup = createPopup("zqlb");
        hylbPopup = createPopup("hylb");
        operTypePopup = createPopup("kzkg");
        clTypePopup = createPopup("cllx");
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug("AutoExerciseFragment", "what:" + msg.what + " arg1:" + msg.arg1);
        // Only what 100 is handled. arg1 21 goes to updateRiskVisibility, 22 starts queryAgreement
        // again, 231 shows a toast and then a delayed refresh, and 252 goes to applyStockCode; any
        // other arg1 is ignored.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 21) {
                    if (msg.obj instanceof RecordTable) {
                        updateRiskVisibility((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 22) {
                    if (msg.obj instanceof RecordTable) {
                        queryAgreement();
                    }
                } else if (msg.arg1 == 231) {
                    if (msg.obj instanceof RecordTable) {
                        RecordTable table = (RecordTable) msg.obj;

                        // Moves to the first row before column 19 is read and shown as a toast.
                        table.seekFirst();

                        showToast(table.getString(19));

                        try {
                            // After 2000 ms the list of whichever tab is current at that moment is
                            // requested again, which need not be the tab the order was sent from.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    BaseFragment fragment = fragments.get(currentTab);
                                    if (fragment instanceof AutoExercisePositionFragment) {
                                        ((AutoExercisePositionFragment) fragment).requestPositions();
                                    } else if (fragment instanceof AutoExerciseModifyFragment) {
                                        ((AutoExerciseModifyFragment) fragment).requestExerciseList();
                                    }
                                }
                            }, 2000L);
                        } catch (Exception e) {
                        }
                    }
                } else if (msg.arg1 == 252) {
                    if (msg.obj instanceof RecordTable) {
                        if (msg.obj instanceof RecordTable) {
                            RecordTable table = (RecordTable) msg.obj;
                            // Fills the underlying code and name into config and into the code
                            // box.
                            applyStockCode(table);
                        }
                    }
                }
                break;
        }
    }

    private void initCursor() {
        cursorImage = (ImageView) rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.length;
        // Centres the cursor within the first tab. With tabWidth 540 px and a 60 dp cursor at
        // density 3 (180 px), the offset is (540 - 180) / 2 = 180 px.
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2f); //居中显示
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

    /**
     * Runs on each tab switch. Every switch resets the operation list to the kzkg section and its
     * index to 0, so an earlier pick does not carry over; a null fragment is ignored.
     */
    private void updateFieldStates(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        operTypePopup = createPopup("kzkg");
        operTypeIndex = 0;
        if (fragment instanceof AutoExercisePositionFragment) {
            // The position tab unlocks all five drop-downs; the lock state of the code box is not
            // changed here.
            settingWayLayout.setEnabled(true);
            settingWayLayout.setBackgroundResource(R.drawable.drop_down_bg);
            typeLayout.setEnabled(true);
            typeLayout.setBackgroundResource(R.drawable.drop_down_bg);
            hylbLayout.setEnabled(true);
            hylbLayout.setBackgroundResource(R.drawable.drop_down_bg);
            operTypeLayout.setEnabled(true);
            operTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);
            clTypeLayout.setEnabled(true);
            clTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);
        } else if (fragment instanceof AutoExerciseModifyFragment) {
            // On the modify tab this branch acts only when configValue is 85. It locks every
            // drop-down except the operation list and rebuilds that list from kzkg1 into
            // operTypeItems.
            if (configValue == 85) {
                settingWayLayout.setEnabled(false);
                settingWayLayout.setBackgroundResource(R.drawable.drop_back_bg);
                typeLayout.setEnabled(false);
                typeLayout.setBackgroundResource(R.drawable.drop_back_bg);
                hylbLayout.setEnabled(false);
                hylbLayout.setBackgroundResource(R.drawable.drop_back_bg);
                operTypeLayout.setEnabled(true);
                operTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);
                clTypeLayout.setEnabled(false);
                clTypeLayout.setBackgroundResource(R.drawable.drop_back_bg);
                codeEdit.setEnabled(false);
                codeLayout.setEnabled(false);
                codeLayout.setBackgroundResource(R.drawable.drop_back_bg);

                operTypePopup = createPopup("kzkg1");
            }
        }
    }

    /**
     * Reads the first row: column 28 is the code and column 29 is the name. Breaking out of the
     * labelled block skips the cache lookup once a code is known.
     */
    private void applyStockCode(RecordTable result) {
        result.seekFirst();
        String zqdm;
        String zqmc;
        // 返回的代码为空时，按合约名称从菜单缓存中匹配标的
        TREE_LABEL:
        {
            zqdm = result.getString(28);
            zqmc = result.getString(29);
            if (!TextUtils.isEmpty(zqdm)) {
                break TREE_LABEL;
            }
            // The cache is the JSON stored under txbj_menu. When it is missing or has no items,
            // the code stays empty and is still written below.
            StockList stockList = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
            if (stockList != null && stockList.items.size() > 0) {
                List<UnderlyingItem> code = stockList.items;
                for (UnderlyingItem item : code) {
                    // The first cached item whose name is contained in config.name wins,
                    // so a short name that is part of a longer one can match first.
                    // config.name must not be null here.
                    if (item == null || !config.name.contains(item.name)) {
                        continue;
                    }
                    zqdm = item.code;
                    // The reply's own name is kept when present; the cached item's name only fills
                    // an empty one.
                    if (TextUtils.isEmpty(zqmc)) {
                        zqmc = item.name;
                    }
                    break TREE_LABEL;
                }
            }
        }

        // Setting the box text also runs the TextWatcher, which writes the same code into
        // config.underlyingCode.
        config.underlyingCode = zqdm;
        codeEdit.setText(zqdm);
        config.underlyingName = zqmc;
        Logger.debug("AutoExerciseFragment", "标的代码：" + zqdm);
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        // Both children receive this fragment through newInstance. positionFragment is also kept
        // in its own field because updateRiskVisibility reads its positionList.
        positionFragment = AutoExercisePositionFragment.newInstance(this);
        AutoExerciseModifyFragment modifyFragment = AutoExerciseModifyFragment.newInstance(this);
        fragments.add(positionFragment);
        fragments.add(modifyFragment);
    }

    /**
     * Sends the account id and trade password with sendRequest21; processMessage passes arg1 21
     * tables to updateRiskVisibility.
     */
    public void queryAgreement() {
        app.mTradeqqNet.setHandler(handler);
        TypeItem item = new TypeItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest21(item);
    }

    /**
     * Builds a map from every row, then shows the form if config.market has status 1, and
     * otherwise shows the agreement page with that market's risk text. Nothing changes when the
     * activity is gone or the position list is empty.
     */
    public void updateRiskVisibility(RecordTable table) {
        if (getActivity() == null) {
            return;
        }
        int cnt = table.size();
        SparseIntArray riskMap = new SparseIntArray();
        for (int i = 0; i < cnt; i++) {
            // getTailInt(i) is called for each row before columns 26 and 7 are read; column 7
            // becomes the map key and column 26 its value.
            table.getTailInt(i);
            int affirmStatus = table.getInt(26); // 是否已签订协议
            riskMap.put(table.getInt(7), affirmStatus);
        }

        if (positionFragment.positionList != null && positionFragment.positionList.size() > 0) {
            int market = config.market; // 1 上海, 2 深圳
            Logger.info("AutoExerciseFragment", "当前点击的自动行权市场:" + market);
            // SparseIntArray.get returns 0 for a missing key, so a market absent from the reply
            // shows the agreement page. For a market other than 1 or 2, the page is shown with its
            // text left as it was.
            if (riskMap.get(market) == 1) { // 已签订协议
                agreeLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            } else {
                agreeLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                if (market == 1) { // 上海
                    contentText.setText(AssetFileUtils.readAssetAsString(getActivity(), "SHAutoRightRisk.txt"));
                } else if (market == 2) { // 深圳
                    contentText.setText(AssetFileUtils.readAssetAsString(getActivity(), "SZAutoRightRisk.txt"));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree: // 我已同意
                signAgreement();
                break;
            case R.id.btn_submit: // 提交
                // Delete and cancel skip every input check and go to confirmation with price "0"
                // and an empty quantity.
                String operType = operTypeItems.valueAt(operTypeIndex).label;
                if (operType.contains("删除") || operType.contains("取消")) {
                    showOrderConfirm("0", "");
                    return;
                }

                // Both inputs are trimmed, so a value made only of spaces counts as empty.
                String price = clValueEdit.getText().toString().trim();
                String quantity = numEdit.getText().toString().trim();
                if (TextUtils.isEmpty(price)) {
                    showToast("请输入策略值");
                    return;
                }

                iniConfig = app.getMIniFile();
                // The check of at least 5 applies only when qsdm is 31. Text that is not a number,
                // for example "5a", gets the same message.
                if (iniConfig.getInt("login", "qsdm", 0) == 31) {
                    float priceValue;
                    try {
                        priceValue = Float.parseFloat(price);
                    } catch (NumberFormatException e) {
                        showToast("请输入大于等于5的策略值");
                        return;
                    }
                    if (priceValue < 5) {
                        showToast("请输入大于等于5的策略值");
                        return;
                    }
                }

                // The quantity is required only while its row is on screen; isShown is false when
                // the row or any parent is hidden.
                if (TextUtils.isEmpty(quantity) && policyNumLayout.isShown()) {
                    showToast("请输入协议数量");
                    return;
                }
                // When getQSIDFromMIniFile returns 85, the quantity is passed only for setting way
                // 3; every other way confirms with an empty quantity.
                if (app.getQSIDFromMIniFile() == 85) {
                    if (config != null && config.settingWay == 3) {
                        showOrderConfirm(price, quantity);
                    } else {
                        showOrderConfirm(price, "");
                    }
                } else {
                    showOrderConfirm(price, quantity);
                }
                break;
            case R.id.ll_settingWay: // 设置方式
                // Each drop-down row toggles its popup: a tap while the popup is open closes it,
                // and otherwise the popup opens below the row.
                if (settingWayPopup != null && settingWayPopup.isShowing()) {
                    settingWayPopup.dismiss();
                } else {
                    settingWayPopup.showAsDropDown(settingWayLayout);
                }
                break;
            case R.id.ll_hylb: // 合约类别
                if (hylbPopup != null && hylbPopup.isShowing()) {
                    hylbPopup.dismiss();
                } else {
                    hylbPopup.showAsDropDown(hylbLayout);
                }
                break;
            case R.id.ll_zqlb: // 证券类别
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                } else {
                    typePopup.showAsDropDown(typeLayout);
                }
                break;
            case R.id.ll_operType: // 操作类别
                if (operTypePopup != null && operTypePopup.isShowing()) {
                    operTypePopup.dismiss();
                } else {
                    operTypePopup.showAsDropDown(operTypeLayout);
                }
                break;
            case R.id.ll_clType: // 策略类型
                if (clTypePopup != null && clTypePopup.isShowing()) {
                    clTypePopup.dismiss();
                } else {
                    clTypePopup.showAsDropDown(clTypeLayout);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends sendRequest22 with config.market in the count field and, as the code, the unique name
     * found for that market. A 22 reply carrying a RecordTable starts queryAgreement again.
     */
    private void signAgreement() {
        app.mTradeqqNet.setHandler(handler);
        ConditionItem item = new ConditionItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.count = config.market;  // 市场代码 1-上海,2-深圳
        item.code = app.qqAccountInfo.findUniqueName(item.count);
        app.mTradeqqNet.sendRequest22(item);
    }

    /**
     * Entry point for a row given as JSON. Unlike applyConfig, it checks the agreement switch,
     * applies updateByMarketType and sets the stock or ETF type before filling the form.
     */
    public void applyJsonConfig(String jsonStr) {
        QueryRow result = new com.google.gson.Gson().fromJson(jsonStr, QueryRow.class);
        nameOptionType(result);
        // The snapshot is taken after nameOptionType runs, so it already carries optionTypeName.
        configJson = new com.google.gson.Gson().toJson(result);
        config = result;
        // An empty underlying code starts a lookup by market and contract code, and the 252 reply
        // later fills the code through applyStockCode.
        if (TextUtils.isEmpty(config.underlyingCode)) {
            queryByCode(result.market, result.contractCode);
        }
        // With the switch at 1, the form stays as it is until the agreement status arrives; with
        // any other value, the form is shown at once.
        int procotolSwitch = app.getTradMIniFile().getInt("AutoExercise", "protocolSwitch", 0);  // 行权协议弹框开关： 1 打开 0 关闭
        if (procotolSwitch == 1) {
            queryAgreement();
        } else {
            agreeLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }

        if (config != null) {
            nameText.setText(result.name);
            // Finds the list position whose code equals the row's setting way. When none matches,
            // the shown label and the index stay as they were.
            for (int j = 0; j < settingWayItems.size(); j++) {
                SettingOption option = settingWayItems.valueAt(j);
                if (option.code == result.settingWay) {
                    settingWayText.setText(option.label);
                    settingWayIndex = j;
                    break;
                }
            }

            // This call can overwrite the setting way just shown when it is not 2, 3 or 4, and can
            // clear contract fields in config, because config and result are the same object here.
            updateByMarketType(result);
            if (app.getQSIDFromMIniFile() == 85) {
                // A row whose name contains "ETF" gets type ETF with securityType 28; any other
                // name, including an empty or null one, gets stock with 2.
                if (TextUtils.isEmpty(result.name) || !result.name.contains("ETF")) {
                    typeText.setText("股票");
                    config.securityType = 2;
                } else {
                    typeText.setText("ETF");
                    config.securityType = 28;
                }
            }
            codeEdit.setText(result.underlyingCode);
            hylbText.setText(result.optionTypeName);
            for (int j = 0; j < clTypeItems.size(); j++) {
                SettingOption option = clTypeItems.valueAt(j);
                if (option.code == result.strategyType) {
                    clTypeText.setText(option.label);
                    clTypeIndex = j;
                    break;
                }
            }
            // The strategy value is cleared here and the quantity is filled from the held quantity.
            // applyConfig instead restores strategyValue and protocolQuantity.
            clValueEdit.setText("");
            numEdit.setText(result.quantity);
        }
    }

    /** The row's contract type (C/P) is named as the 合约类别 choices of trade.cfg [hylb] name it. */
    private void nameOptionType(QueryRow result) {
        // Walks the whole list without stopping, so when several entries share a code the last one
        // sets the name and hylbIndex. With no match, optionTypeName is left as the row had it.
        for (int j = 0; j < hylbItems.size(); j++) {
            if (TextUtils.equals(hylbItems.valueAt(j).code, result.optionType)) {
                result.optionTypeName = hylbItems.valueAt(j).label;
                hylbIndex = j;
            }
        }
    }

    /**
     * Same form fill as applyJsonConfig but from an already parsed row. It skips the agreement
     * check and updateByMarketType, and it restores the saved strategy value and protocol
     * quantity.
     */
    public void applyConfig(QueryRow result) {
        nameOptionType(result);
        configJson = new com.google.gson.Gson().toJson(result);
        config = result;
        // As in applyJsonConfig, an empty code is looked up here and filled in later by the 252
        // reply.
        if (TextUtils.isEmpty(config.underlyingCode)) {
            queryByCode(result.market, result.contractCode);
        }
        nameText.setText(result.name);

        for (int i = 0; i < settingWayItems.size(); i++) {
            SettingOption option = settingWayItems.valueAt(i);
            if (option.code == result.settingWay) {
                settingWayText.setText(option.label);
                settingWayIndex = i;
                break;
            }
        }

        if (app.getQSIDFromMIniFile() == 85) {
            if (TextUtils.isEmpty(result.name) || !result.name.contains("ETF")) {
                typeText.setText("股票");
                config.securityType = 2;
            } else {
                typeText.setText("ETF");
                config.securityType = 28;
            }
        }
        codeEdit.setText(result.underlyingCode);
        hylbText.setText(result.optionTypeName);

        for (int i = 0; i < clTypeItems.size(); i++) {
            SettingOption option = clTypeItems.valueAt(i);
            if (option.code == result.strategyType) {
                clTypeText.setText(option.label);
                clTypeIndex = i;
                break;
            }
        }
        clValueEdit.setText(result.strategyValue);
        numEdit.setText(result.protocolQuantity);
    }

    /**
     * On each tab selection, slides the cursor and swaps the child fragment; checkedId is both the
     * button id and the fragment index.
     */
    private class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * One tab step in pixels, equal to tabWidth when the cursor is centred: with offset 180
         * and a 180 px cursor, 2 * 180 + 180 = 540. The value is fixed when the listener is
         * created.
         */
        private int offset = 2 * cursorOffset + DensityUtils.dp2px(context, cursorWidthDp);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Going from tab 0 to tab 1 moves the cursor from 0 to 540 px. On the first check
            // currentTab is -1, so the cursor slides in from -540 to 0.
            Animation animation = new TranslateAnimation(currentTab * offset, checkedId * offset, 0f, 0f);
            animation.setFillAfter(true); // 图片停在动画结束位置
            animation.setDuration(300L);   // 移动时间
            cursorImage.startAnimation(animation);

            if (currentTab != checkedId) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                // The old fragment is hidden rather than removed, so each child keeps its views
                // and state. A fragment is added to fl_query only the first time it is shown.
                if (currentTab != -1) {
                    fragmentTransaction.hide(fragments.get(currentTab));
                }
                if (!fragments.get(checkedId).isAdded()) {
                    fragmentTransaction.add(R.id.fl_query, fragments.get(checkedId));
                }
                fragmentTransaction.show(fragments.get(checkedId)).commit();

                updateFieldStates(fragments.get(checkedId));
                currentTab = checkedId;
            }
        }
    }

    // 根据设置方式刷新各输入项的内容和可用状态
    private void updateByMarketType(QueryRow result) {
        // Acts only when getQSIDFromMIniFile returns 85, for a non-null row, while the position
        // tab is current. It reads fragments.get(currentTab), so currentTab must already be 0 or
        // 1.
        if (app.getQSIDFromMIniFile() != 85) {
            return;
        }
        if (result == null) {
            return;
        }
        if (!(fragments.get(currentTab) instanceof AutoExercisePositionFragment)) {
            return;
        }
        // Any other setting way is replaced, in both config and the row, by the first list entry
        // whose label contains 按合约. If no label contains it, the way is left unchanged and none of
        // the branches below run.
        if (result.settingWay != 3 && result.settingWay != 4 && result.settingWay != 2) {
            for (int j = 0; j < settingWayItems.size(); j++) {
                SettingOption option = settingWayItems.valueAt(j);
                if (option.label.contains("按合约")) {
                    settingWayText.setText(option.label);
                    config.settingWay = option.code;
                    result.settingWay = option.code;
                    settingWayIndex = j;
                    break;
                }
            }
        }

        // Way 3 shows the row's contract and locks type, code and contract type, so they stay as
        // the row has them.
        if (result.settingWay == 3) {
            nameText.setText(result.name);
            if (TextUtils.isEmpty(result.name) || !result.name.contains("ETF")) {
                typeText.setText("股票");
                config.securityType = 2;
            } else {
                typeText.setText("ETF");
                config.securityType = 28;
            }
            typeLayout.setEnabled(false);
            typeLayout.setBackgroundResource(R.drawable.drop_back_bg);

            codeEdit.setText(result.underlyingCode);
            codeEdit.setEnabled(false);
            codeLayout.setEnabled(false);
            codeLayout.setBackgroundResource(R.drawable.drop_back_bg);

            hylbText.setText(result.optionTypeName);
            hylbLayout.setEnabled(false);
            hylbLayout.setBackgroundResource(R.drawable.drop_back_bg);
        } else if (result.settingWay == 4) {          // 清空并置灰所有合约相关输入
            nameText.setText("");
            typeText.setText("");
            typeLayout.setEnabled(false);
            typeLayout.setBackgroundResource(R.drawable.drop_back_bg);

            codeEdit.setText("");
            codeEdit.setEnabled(false);
            codeLayout.setEnabled(false);
            codeLayout.setBackgroundResource(R.drawable.drop_back_bg);

            hylbText.setText("");
            hylbLayout.setEnabled(false);
            hylbLayout.setBackgroundResource(R.drawable.drop_back_bg);
            // Clearing config makes a later submit and summary carry empty contract fields;
            // picking another way restores them from configJson.
            config.name = "";
            config.contractCode = "";
            config.securityType = 0;
            config.underlyingCode = "";
            config.optionType = "";
            config.optionTypeName = "";
            config.underlyingName = "";
        } else if (result.settingWay == 2) {
            nameText.setText("");
            typeText.setText("ETF");
            typeLayout.setEnabled(true);
            typeLayout.setBackgroundResource(R.drawable.drop_down_bg);
            codeEdit.setText("");
            codeEdit.setEnabled(true);
            codeLayout.setEnabled(true);
            codeLayout.setBackgroundResource(R.drawable.drop_down_bg);
            hylbText.setText(result.optionTypeName);
            hylbLayout.setEnabled(true);
            hylbLayout.setBackgroundResource(R.drawable.drop_down_bg);
            config.name = "";
            config.contractCode = "";
            config.securityType = 28;
            config.underlyingCode = "";
            config.optionType = "";
            config.optionTypeName = "";
            // The option type is read back from the shown text: 认购 maps to C and 认沽 maps to P, and
            // any other text leaves both fields empty.
            if (hylbText.getText().toString() != null && "认购".equals(hylbText.getText().toString())) {
                config.optionType = "C";
                config.optionTypeName = "认购";
            } else if (hylbText.getText().toString() != null && "认沽".equals(hylbText.getText().toString())) {
                config.optionType = "P";
                config.optionTypeName = "认沽";
            }
            config.underlyingName = "";
        }
    }

    /**
     * Sends sendRequest252 with the account id, the market and the contract code; the last
     * argument is null.
     */
    private void queryByCode(int index, String code) {
        Logger.debug("AutoExerciseFragment", index + " hydm:" + code);
        String account = app.qqAccountInfo.basicInfo.accountId;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendRequest252(account, index, code, null);
    }

    /**
     * Combines config fields, the codes of the selected list entries and the two inputs into
     * sendRequest231. The price goes into sideName, and the contract name is whatever nameText
     * shows, which is empty after way 4 cleared it.
     */
    private void submitAgreement(String price, String quantity) {
        TradeRecord record = new TradeRecord();
        record.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        record.password = app.qqAccountInfo.basicInfo.tradePassword;

        if (config != null) {
            record.securityType = config.securityType;
            record.accountId = config.holderAccount;
            record.contractCode = config.contractCode;
            record.market = config.market;
            record.underlyingCode = config.underlyingCode;
            record.typeName = config.optionType;
            record.underlyingName = config.underlyingName;
        }

        // valueAt with the selected index reads each entry's code, not its label, so createPopup
        // must already have filled these lists.
        record.settingWay = settingWayItems.valueAt(settingWayIndex).code;

        record.controlSwitch = operTypeItems.valueAt(operTypeIndex).code;
        record.clearType = clTypeItems.valueAt(clTypeIndex).code;
        record.sideName = price;
        record.quantity = quantity;

        record.contractName = nameText.getText().toString();

        Logger.info("AutoExerciseFragment", "协议行权设置参数--->" + record.toString());
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendRequest231(record);
    }

    /**
     * Builds the summary lines for OrderConfirmDialog. The same price and quantity are handed to
     * the listener, so the request sent on confirmation matches what was shown.
     */
    private void showOrderConfirm(String price, String quantity) {
        ArrayList<String> info = new ArrayList<>();
        Bundle bundle = new Bundle();
        info.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        if (config == null) {
            info.add("股东账号：");
            info.add("市场类别：");
            info.add("设置方式：" + settingWayItems.valueAt(settingWayIndex).label);
            info.add("合约类别：");
            info.add("合约代码：");
        } else {
            info.add("股东账号：" + config.holderAccount);
            // Market 1 reads as 上海期权, 2 as 深圳期权, and any other value as 未知.
            String marketType = config.market == 1 ? "上海期权" : (config.market == 2 ? "深圳期权" : "未知");
            info.add("市场类别：" + marketType);
            info.add("设置方式：" + settingWayItems.valueAt(settingWayIndex).label);
            info.add("合约类别：" + config.optionTypeName);
            // A setting way whose label contains 标的证券 shows the underlying code, and only when
            // that code is not empty; every other way shows the contract code.
            if (settingWayItems.valueAt(settingWayIndex).label.contains("标的证券")) {
                if (!TextUtils.isEmpty(config.underlyingCode)) {
                    info.add("证券代码：" + config.underlyingCode);
                }
            } else {
                if (!TextUtils.isEmpty(config.name)) {
                    // A name of 全部 shows just 全部; any other name shows the code followed by the
                    // name in brackets.
                    String contractCode = TextUtils.equals(config.name, "全部") ? "全部" : (config.contractCode + "(" + config.name + ")");
                    info.add("合约代码：" + contractCode);
                } else {
                    // The name is empty in this branch, so the contract code alone is shown.
                    String contractCode = TextUtils.equals(config.name, "全部") ? "全部" : config.contractCode;
                    info.add("合约代码：" + contractCode);
                }
            }
        }

        String operType = operTypeItems.valueAt(operTypeIndex).label;
        info.add("操作类别：" + operType);
        // Delete and cancel leave out the strategy type, value and quantity, matching the shortcut
        // in onClick.
        if (!operType.contains("删除") && !operType.contains("取消")) {
            info.add("策略类别：" + clTypeItems.valueAt(clTypeIndex).label);
            info.add("策略值：" + price);
            info.add("协议数量：" + quantity);
        }

        bundle.putStringArrayList("order_content", info);

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(new OrderConfirmListener(price, quantity));
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * Holds the price and quantity from the moment the dialog opened, so edits made to the boxes
     * afterwards do not change what is sent.
     */
    private class OrderConfirmListener implements OrderConfirmDialog.ConfirmListener {
        private String price;
        private String quantity;

        private OrderConfirmListener(String price, String quantity) {
            this.price = price;
            this.quantity = quantity;
        }

        @Override
        public void onConfirm() {
            submitAgreement(price, quantity);
        }
    }

    /**
     * One instance per popup row. type names the ini section the popup came from, and position is
     * that row's key in the section's list.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position;
        private String type;

        public ItemClickListener(int position, String type) {
            this.position = position;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            if (TextUtils.equals(type, "szfs")) {
                settingWayIndex = position;
                settingWayText.setText(settingWayItems.valueAt(settingWayIndex).label);

                // config is rebuilt from the saved JSON before the new way is applied, so each
                // pick starts from the row as applied, not from a row that an earlier way already
                // cleared.
                if (configJson != null && !TextUtils.isEmpty(configJson)) {
                    config = new com.google.gson.Gson().fromJson(configJson, QueryRow.class);
                }
                if (config != null) {
                    SettingOption option = settingWayItems.valueAt(position);
                    config.settingWay = option.code;
                    updateByMarketType(config);
                }

                if (settingWayPopup != null && settingWayPopup.isShowing()) {
                    settingWayPopup.dismiss();
                }
            } else if (TextUtils.equals(type, "zqlb")) {
                // Only the label and the index change; this pick does not update
                // config.securityType.
                typeIndex = position;
                String label = typeItems.valueAt(position).label;
                typeText.setText(label);
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                }
            } else if (TextUtils.equals(type, "hylb")) {
                hylbIndex = position;
                String label = hylbItems.valueAt(position).label;
                hylbText.setText(label);
                // The contract type pick is written straight into config, as both code and label.
                if (config != null) {
                    HyItem item = hylbItems.valueAt(position);
                    config.optionType = item.code;
                    config.optionTypeName = item.label;
                }

                if (hylbPopup != null && hylbPopup.isShowing()) {
                    hylbPopup.dismiss();
                }
            } else if (TextUtils.equals(type, "kzkg") || TextUtils.equals(type, "kzkg1")) {
                operTypeIndex = position;
                String label = operTypeItems.valueAt(position).label;
                operTypeText.setText(label);
                if (operTypePopup != null && operTypePopup.isShowing()) {
                    operTypePopup.dismiss();
                }

                // Delete and cancel clear and lock the strategy type and value. Any other
                // operation unlocks them again but leaves their content as it is.
                if (label.contains("删除") || label.contains("取消")) {
                    clTypeText.setText("");
                    clTypeLayout.setEnabled(false);
                    clTypeLayout.setBackgroundResource(R.drawable.drop_back_bg);

                    clValueEdit.setText("");
                    clValueEdit.setEnabled(false);
                    clValueLayout.setEnabled(false);
                    clValueLayout.setBackgroundResource(R.drawable.drop_back_bg);
                } else {
                    clTypeLayout.setEnabled(true);
                    clTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);

                    clValueEdit.setEnabled(true);
                    clValueLayout.setEnabled(true);
                    clValueLayout.setBackgroundResource(R.drawable.drop_down_bg);
                }
            } else if (TextUtils.equals(type, "cllx")) {
                clTypeIndex = position;
                String label = clTypeItems.valueAt(position).label;
                clTypeText.setText(label);
                // A label containing % shows the percent sign after the value box, as createPopup
                // also does for the first entry.
                if (label.contains("%")) {
                    percentText.setVisibility(View.VISIBLE);
                } else {
                    percentText.setVisibility(View.GONE);
                }

                if (clTypePopup != null && clTypePopup.isShowing()) {
                    clTypePopup.dismiss();
                }
            }
        }
    }

    /**
     * One popup entry: the label that is shown and the integer code that is sent.
     */
    private class SettingOption {
        public String label = "";
        public int code;
    }

    /**
     * Contract type entry; its code is kept as a string, the same form as config.optionType, such
     * as C or P.
     */
    private class HyItem {
        public String label = "";
        public String code = "";
    }

    /**
     * Reads num, then filed1..filedN from the section, each as "label,code", and stores them in
     * the section's SparseArray. It then builds a scrollable popup with one row per entry and a
     * white divider between rows; the result is null when an entry is empty or the build throws.
     */
    private PopupWindow createPopup(String section) {
        try {
            IniFile tradConfigMIniFile = app.getTradMIniFile();
            LinearLayout popupLayout = new LinearLayout(context);
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setBackgroundResource(R.color.ql_btn_bg);
            int cnt = tradConfigMIniFile.getInt(section, "num", 0);
            for (int j = 0; j < cnt; j++) {
                String field = tradConfigMIniFile.getString(section, "filed" + (j + 1), "");
                // An empty entry ends the build with null, and the entries read before it stay in
                // the SparseArray.
                if (TextUtils.isEmpty(field) || field.length() <= 0) {
                    return null;
                }
                SettingOption item = new SettingOption();
                HyItem hyItem = new HyItem();
                if (!TextUtils.equals(section, "hylb")) {
                    item.label = QuoteUtils.getField(field, 1, ',');
                    // A field such as "A,7" gives label "A" and code 7. A code that is not a
                    // number throws, and the catch at the end turns that into a null popup.
                    item.code = Integer.parseInt(QuoteUtils.getField(field, 2, ','));
                } else {
                    hyItem.label = QuoteUtils.getField(field, 1, ',');
                    hyItem.code = QuoteUtils.getField(field, 2, ',');
                }
                if (TextUtils.equals(section, "szfs")) {
                    settingWayItems.put(j, item);
                } else if (TextUtils.equals(section, "zqlb")) {
                    typeItems.put(j, item);
                } else if (TextUtils.equals(section, "hylb")) {
                    hylbItems.put(j, hyItem);
                } else if (TextUtils.equals(section, "kzkg")) {
                    operTypeItems.put(j, item);
                } else if (TextUtils.equals(section, "kzkg1")) {
                    operTypeItems.put(j, item);
                } else if (TextUtils.equals(section, "cllx")) {
                    clTypeItems.put(j, item);
                }

                // The first entry sets the default shown for setting way, operation and strategy
                // type. The index fields are not changed here.
                if (j == 0 && TextUtils.equals(section, "szfs")) {
                    settingWayText.setText(item.label);
                } else if (j == 0 && (TextUtils.equals(section, "kzkg") || TextUtils.equals(section, "kzkg1"))) {
                    operTypeText.setText(item.label);
                } else if (j == 0 && TextUtils.equals(section, "cllx")) {
                    clTypeText.setText(item.label);
                    if (item.label.contains("%")) {
                        percentText.setVisibility(View.VISIBLE);
                    } else {
                        percentText.setVisibility(View.GONE);
                    }
                }

                TextView textView = new TextView(context);
                textView.setPadding(0, 15, 0, 15);
                textView.setGravity(Gravity.CENTER);
                if (!TextUtils.equals(section, "hylb")) {
                    textView.setText(item.label);
                } else {
                    textView.setText(hyItem.label);
                }

                textView.setTextSize(16f);
                textView.setTextColor(getResources().getColor(android.R.color.white));
                textView.setOnClickListener(new ItemClickListener(j, section));
                popupLayout.addView(textView);

                // A divider follows every row except the last; for example, three entries get two
                // dividers.
                if (j < cnt - 1) {
                    LinearLayout lineLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 1));
                    lineLp.setMargins(10, 0, 10, 0);
                    lineLayout.setLayoutParams(lineLp);
                    lineLayout.setBackgroundColor(Color.WHITE);
                    popupLayout.addView(lineLayout);
                }
            }
            ScrollView scrollView = new ScrollView(context);
            // The list is 40% of the screen width, for example 432 px on a 1080 px screen.
            scrollView.addView(popupLayout, 4 * screenWidth / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
            PopupWindow popupWindow = new PopupWindow(scrollView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup is focusable, takes outside touches and has a transparent background, so a
            // tap outside it closes it.
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            return popupWindow;
        } catch (Exception e) {
            Logger.error("AutoExerciseFragment", e.toString());
            return null;
        }
    }
}
