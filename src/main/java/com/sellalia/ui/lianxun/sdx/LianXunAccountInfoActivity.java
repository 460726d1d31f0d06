/*
 * Shows an account's basic information form, fills it from a query reply and sends edited values
 * back. initView walks the content layout in tree order, collecting TextViews into labelViews and
 * EditTexts into inputViews. It then loads field captions and parameter ids from the trade config
 * and writes the captions onto the labels. Inputs are later addressed by position (4–10, 16, 17),
 * so the layout order and the config order must line up. queryAccountInfo and submitAccountUpdate
 * choose a connection from the "from_where" extra and route replies to processMessage. A query
 * reply fills the inputs and three spinners, and an update reply shows a toast and queries again.
 * Spinner choices live in three KeyValue fields whose keys are the codes the update sends.
 */
package com.sellalia.ui.lianxun.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;


import com.lz.zs.R;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.AccountUpdateRequest;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LianXunAccountInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AccountInfoActivity";
    /**
     * 交易配置文件
     */
    private IniFile tradeConfig = null;
    /**
     * 客户基础信息 数据键值
     */
    private List<Integer> fieldKeys = new ArrayList<>();
    /**
     * Captions of every configured entry in config order, including the three spinner-backed ones.
     * initView writes them onto labelViews by position.
     */
    private List<String> fieldTitles = new ArrayList<>();
    /**
     * 基础数据项提示标签
     */
    private List<TextView> labelViews = new ArrayList<>();
    /**
     * 基础数据项输入框，
     */
    private List<EditText> inputViews = new ArrayList<>();
    private Button updateButton;
    private ScrollView scrollView;
    /*学历*/
    private Spinner educationSpinner;
    /*职业*/
    private Spinner occupationSpinner;
    /*诚信等级*/
    private Spinner honestTypeSpinner;
    /*下拉框：学历、职业、诚信等级*/
    private List<Spinner> spinners = new ArrayList<>();

    /*学历*/
    private List<KeyValue> educationOptions = new ArrayList<>();
    private List<String> educationNames = new ArrayList<>();
    /**
     * key is the education code and value is its display name. Both are set by parseOptions from a
     * query reply and by the spinner listener when the user picks an option.
     */
    private KeyValue selectedEducation = new KeyValue();

    /*职业*/
    private List<KeyValue> occupationOptions = new ArrayList<>();
    private List<String> occupationNames = new ArrayList<>();
    private KeyValue selectedOccupation = new KeyValue();

    /*诚信等级*/
    private List<KeyValue> honestTypeOptions = new ArrayList<>();
    private List<String> honestTypeNames = new ArrayList<>();
    private KeyValue selectedHonestType = new KeyValue();

    /**
     * Copy of inputs 4–10 and the education and occupation selections, taken by saveFormData at
     * the end of every fill.
     */
    private AccountFormData formData = new AccountFormData();

    /**
     * Activity-wide flag. Only the very first selection event from the honest-type spinner is
     * swallowed.
     */
    private boolean firstSelection = true;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.lianxun_activity_account_info);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("账户基础信息");
        // Cleared so the lists hold only views collected from this layout.
        labelViews.clear();
        inputViews.clear();

        findViewById(R.id.btn_query_data).setOnClickListener(this);
        updateButton = (Button) findViewById(R.id.btn_update_data);
        updateButton.setOnClickListener(this);
        updateButton.setTag(0);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        educationSpinner = (Spinner) findViewById(R.id.spinner_education);
        educationSpinner.setOnItemSelectedListener(new SpinnerItemListener(R.id.spinner_education));
        occupationSpinner = (Spinner) findViewById(R.id.spinner_occupation);
        occupationSpinner.setOnItemSelectedListener(new SpinnerItemListener(R.id.spinner_occupation));
        honestTypeSpinner = (Spinner) findViewById(R.id.spinner_honest_type);
        honestTypeSpinner.setOnItemSelectedListener(new SpinnerItemListener(R.id.spinner_honest_type));

        spinners.clear();
        spinners.add(educationSpinner);
        spinners.add(occupationSpinner);
        spinners.add(honestTypeSpinner);

        LinearLayout zhongJian = (LinearLayout) findViewById(R.id.line_account_content);
        // Must run before the labels are filled, because the loop below indexes labelViews by
        // caption position. More captions than collected TextViews would throw
        // IndexOutOfBoundsException.
        collectTextViews(zhongJian);
        /*加载交易配置*/
        loadFieldConfig();
        int i = 0;
        for (String label : fieldTitles) {
            labelViews.get(i).setText(label);
            i++;
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reloads the field keys from config before querying; the reply is handled in
            // processMessage.
            case R.id.btn_query_data://查询
                showLoading("请稍等,正在加载中...");
                fieldKeys.clear();
                loadFieldConfig();
                queryAccountInfo();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;
            case R.id.btn_update_data://更新
                showLoading("请稍等...");
                submitAccountUpdate();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;
            default:
                break;
        }
    }

    /**
     * Depth-first walk: containers are recursed into and not collected themselves. A leaf goes to
     * labelViews when its simple class name contains "TextView", and to inputViews when it
     * contains "EditText". EditText's own simple name does not contain "TextView", and Button
     * matches neither, so buttons are skipped.
     */
    private void collectTextViews(ViewGroup vg) {
        int n = vg.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                collectTextViews((ViewGroup) v);
            } else {
                if (v.getClass().getSimpleName().contains("TextView")) {
                    labelViews.add((TextView) v);
                } else if (v.getClass().getSimpleName().contains("EditText")) {
                    inputViews.add((EditText) v);
                }
            }
        }
    }

    /**
     * 加载交易配置文件中的客户基础信息，标题加到fieldTitles中，
     * 筛除下拉框对应的字段后，键值加到fieldKeys中。
     */
    private void loadFieldConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        // Reads the entry count "cn" and then entries "c1" to "cn". Each entry is split on commas:
        // field 1 is the caption, and field 3 is split again on ':' to give the parameter id. A
        // missing count gives 0 entries.
        int n = tradeConfig.getInt("opt_期权客户基础信息", "cn", 0);
        fieldKeys.clear();
        for (int i = 0; i < n; i++) {
            int j = i + 1;
            String key = "c" + j;
            String value = tradeConfig.getString("opt_期权客户基础信息", key, "");
            String caption = QuoteUtils.getField(value, 1, ',');
            int paramid = QuoteUtils.getIntField(QuoteUtils.getField(value, 3, ','), 1, ':');
            fieldTitles.add(caption);

            Logger.debug(TAG, "filedKey:" + paramid);
            // These three ids are excluded because fillAccountInfo reads them separately for the
            // spinners (0xa5 is 165, 0xa4 is 164, plus 0x7c7). fieldKeys can therefore be shorter
            // than fieldTitles.
            if (paramid != 0xa4 && paramid != 0xa5 && paramid != 0x7c7) {
                fieldKeys.add(paramid);
            }
        }
    }

    @Override
    protected void initLogic() {
        queryAccountInfo();
    }

    @Override
    public void processMessage(Message msg) {
        // The loading dialog is dismissed for every message, whatever its type.
        dismissLoading();
        switch (msg.what) {
            case 100: {
                switch (msg.arg1) {
                    // arg1 32 is the account query reply; 33 confirms an update, after which the
                    // form is queried again to show the stored values.
                    case 32: {
                        RecordTable2 recordTable = (RecordTable2) msg.obj;

                        fillAccountInfo(recordTable);
                        break;
                    }
                    case 33: {
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                        queryAccountInfo();
                        break;
                    }
                    default:
                        break;
                }

            }
            break;
            default:
                break;
        }
    }

    /**
     * Key i fills input i, so the order of fieldKeys must match the order of the collected
     * EditTexts. Ids 0x7c3 and 0x7c4 are locked with the disabled background when the value is
     * non-blank. A value of only spaces counts as blank and leaves the field editable.
     */
    private void fillAccountInfo(RecordTable2 recordTable) {
        //填充基础数据
        for (int i = 0; i < fieldKeys.size(); i++) {
            int filedKey = fieldKeys.get(i);

            String value = recordTable.getString(filedKey);
            if (filedKey == 0xa1) {
                inputViews.get(i).setText(value);
            } else if (filedKey == 0x9c) {
                inputViews.get(i).setText(value);
            } else if (filedKey == 0x7c3 || filedKey == 0x7c4) {
                //已有内容时不可修改
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                    inputViews.get(i).setEnabled(false);
                    inputViews.get(i).setBackgroundResource(R.drawable.bg_text_enabled);
                    inputViews.get(i).setText(value);
                } else {
                    inputViews.get(i).setEnabled(true);
                    inputViews.get(i).setBackgroundResource(R.drawable.bg_text_can_enabled);
                }
            } else {
                inputViews.get(i).setText(value);
            }
        }
        // Option lists are cleared before each parse, but the selected KeyValue is not. If a
        // reply's first segment is not numeric, the earlier selection's key is kept.
        String value = recordTable.getString(165);//学历
        educationOptions.clear();
        educationNames.clear();
        parseOptions(value, selectedEducation, educationOptions, educationNames);

        value = recordTable.getString(164);//职业
        occupationOptions.clear();
        occupationNames.clear();
        parseOptions(value, selectedOccupation, occupationOptions, occupationNames);

        value = recordTable.getString(0x7c7);//诚信等级
        honestTypeOptions.clear();
        honestTypeNames.clear();
        parseOptions(value, selectedHonestType, honestTypeOptions, honestTypeNames);


        // Each name list backs its spinner's adapter. The honest-type spinner and inputs 16 and 17
        // are disabled and greyed when no current code was parsed; otherwise they are enabled and
        // the stored selection is restored.
        for (int i = 0; i < spinners.size(); i++) {
            ArrayAdapter<String> adapter = null;
            if (i == 0) {
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, educationNames);
            } else if (i == 1) {
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, occupationNames);
            } else if (i == 2) {
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, honestTypeNames);
            }
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinners.get(i).setAdapter(adapter);
            if (i == 0) {
                spinners.get(i).setSelection(findSelectionIndex(selectedEducation, educationNames));
            } else if (i == 1) {
                spinners.get(i).setSelection(findSelectionIndex(selectedOccupation, occupationNames));
            } else if (i == 2) {
                if (TextUtils.isEmpty(selectedHonestType.key)) {
                    spinners.get(i).setEnabled(false);
                    inputViews.get(16).setEnabled(false);
                    inputViews.get(17).setEnabled(false);
                    inputViews.get(16).setBackgroundResource(R.drawable.bg_text_enabled);
                    inputViews.get(17).setBackgroundResource(R.drawable.bg_text_enabled);
                } else {
                    spinners.get(i).setEnabled(true);
                    inputViews.get(16).setEnabled(true);
                    inputViews.get(17).setEnabled(true);
                    inputViews.get(16).setBackgroundResource(R.drawable.bg_text_can_enabled);
                    inputViews.get(17).setBackgroundResource(R.drawable.bg_text_can_enabled);
                    spinners.get(i).setSelection(findSelectionIndex(selectedHonestType, honestTypeNames));
                }
            }
        }
        // Runs last so the copy reflects the values just written into the inputs.
        saveFormData();
    }

    private void saveFormData() {//更新数据结构
        formData.inputText4 = inputViews.get(4).getText().toString();

        formData.inputText5 = inputViews.get(5).getText().toString();

        formData.inputText6 = inputViews.get(6).getText().toString();

        formData.inputText7 = inputViews.get(7).getText().toString();

        KeyValue edu = new KeyValue();
        edu.key = selectedEducation.key;
        edu.value = selectedEducation.value;
        formData.education = edu;

        KeyValue eduS = new KeyValue();
        eduS.key = selectedOccupation.key;
        eduS.value = selectedOccupation.value;
        formData.occupation = eduS;

        formData.inputText8 = inputViews.get(8).getText().toString();
        formData.inputText9 = inputViews.get(9).getText().toString();
        formData.inputText10 = inputViews.get(10).getText().toString();
    }

    /**
     * 查找已选项在名称列表中的位置，找不到时返回0
     *
     * @param selected 已选项
     * @param nameList 名称列表
     * @return 位置
     */
    private int findSelectionIndex(KeyValue selected, List<String> nameList) {
        if (TextUtils.isEmpty(selected.value)) {
            return 0;
        }
        for (int i = 0; i < nameList.size(); i++) {
            String name = nameList.get(i);
            if (selected.value.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps a displayed name back to its code by linear search over the matching option list, and
     * the first match wins. An unmatched name or an unknown spinner id gives "". For honest type,
     * an empty name gives "-1".
     */
    private String lookupCodeById(int spinnerId, String valueName) {
        if (spinnerId == R.id.spinner_education) {//学历
            for (KeyValue ko : educationOptions) {
                if (valueName.equals(ko.value)) {
                    return ko.key;
                }
            }
        } else if (spinnerId == R.id.spinner_occupation) {//职业
            for (KeyValue ko : occupationOptions) {
                if (valueName.equals(ko.value)) {
                    return ko.key;
                }
            }
        } else if (spinnerId == R.id.spinner_honest_type) {//诚信等级
            if (TextUtils.isEmpty(valueName)) {
                return "-1";
            }
            for (KeyValue ko : honestTypeOptions) {
                if (valueName.equals(ko.value)) {
                    return ko.key;
                }
            }

        }
        return "";
    }


    public static boolean isNumeric(String str) {
        // The pattern is "[0-9]*", so "12" passes, "1a" fails and an empty string also passes.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 解析选项串：首段为当前选中的代码，其余各段为“名称,代码”
     *
     * @param value   选项串，以“|”分隔
     * @param selected 当前选中项
     * @param options  解析出的选项
     * @param names    解析出的选项名称
     */
    private void parseOptions(String value, KeyValue selected, List<KeyValue> options, List<String> names) {
        // Empty input leaves the lists and the selection untouched.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Trailing empty segments are dropped by split. For example, "2|Bachelor,1|Master,2" gives
        // selected.key "2", options (1,Bachelor) and (2,Master), names [Bachelor, Master] and
        // selected.value "Master". A later segment without a comma throws
        // ArrayIndexOutOfBoundsException.
        String[] items = value.split("\\|");
        for (int i = 0, n = items.length; i < n; i++) {
            KeyValue ko = new KeyValue();
            if (i == 0) {
                if (isNumeric(items[i])) {
                    selected.key = items[i];
                }

            } else {
                ko.key = items[i].split(",")[1];
                ko.value = items[i].split(",")[0];
                names.add(ko.value);
                if (!TextUtils.isEmpty(selected.key) && selected.key.equals(ko.key)) {
                    selected.value = ko.value;
                }
                options.add(ko);
            }
        }
    }

    /**
     * 查询数据
     */
    private void queryAccountInfo() {
        AccountRequest fs = new AccountRequest();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getExtras must not be null. Only values 1 and 2 send a request; any other value sends
        // nothing, so no reply arrives and no fill happens.
        int fromWhere = extras.getInt("from_where");
        if (fromWhere == 1) {
            fs.code = app.qqAccountInfo.basicInfo.accountId;
            fs.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.setHandler(handler);
            TradeRequests.queryAccountInfo(app.mTradeqqNet, fs);
        } else if (fromWhere == 2) {
            fs.code = app.gpAccountInfo.basicInfo.accountId;
            fs.name = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.setHandler(handler);
            TradeRequests.queryAccountInfo(app.mTradegpNet, fs);
        }
    }

    /**
     * 修改
     */
    private void submitAccountUpdate() {
        // Values are taken by input position (4–10, 16 and 17) together with the three selected
        // codes. The account id goes in accountCode and the trade password in accountName.
        AccountUpdateRequest fs = new AccountUpdateRequest();
        fs.inputText4 = inputViews.get(4).getText().toString();

        fs.inputText5 = inputViews.get(5).getText().toString();

        fs.inputText6 = inputViews.get(6).getText().toString();

        fs.inputText7 = inputViews.get(7).getText().toString();

        //学历
        fs.educationCode = selectedEducation.key;
        //职业
        fs.occupationCode = selectedOccupation.key;
        fs.inputText8 = inputViews.get(8).getText().toString();
        fs.inputText9 = inputViews.get(9).getText().toString();
        fs.inputText10 = inputViews.get(10).getText().toString();

        //诚信等级
        fs.honestTypeCode = selectedHonestType.key;

        fs.inputText16 = inputViews.get(16).getText().toString();
        fs.inputText17 = inputViews.get(17).getText().toString();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int fromWhere = extras.getInt("from_where");
        if (fromWhere == 1) {
            fs.accountCode = app.qqAccountInfo.basicInfo.accountId;
            fs.accountName = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.setHandler(handler);
            if (app == null || app.mTradeqqNet == null) {
                return;
            }
            TradeRequests.updateAccountInfo(app.mTradeqqNet, fs);
        } else if (fromWhere == 2) {
            fs.accountCode = app.gpAccountInfo.basicInfo.accountId;
            fs.accountName = app.gpAccountInfo.basicInfo.tradePassword;
            app.mTradegpNet.setHandler(handler);
            if (app == null || app.mTradegpNet == null) {
                return;
            }
            TradeRequests.updateAccountInfo(app.mTradegpNet, fs);
        }
    }

    /**
     * 辅助数据结构，键值对
     */
    public static class KeyValue {
        /**
         * key is the code sent to the server; value is the name shown in the spinner.
         */
        public String key;
        public String value;

        @Override
        public String toString() {
            return "KeyValue{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    /*数据处理结构*/
    public class AccountFormData {
        public String inputText4;
        public String inputText5;
        public String inputText6;
        public String inputText7;
        public KeyValue education = new KeyValue();
        public KeyValue occupation = new KeyValue();
        public String inputText8;
        public String inputText9;
        public String inputText10;
    }

    /**
     * One instance per spinner, told apart by the layout id passed in. Selections are stored only
     * when the chosen name maps to a non-empty code.
     */
    protected class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
        private int spinnerId;

        public SpinnerItemListener(int id) {
            spinnerId = id;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String value = parent.getItemAtPosition(position).toString();
            String code = lookupCodeById(spinnerId, value);
            if (spinnerId == R.id.spinner_education) {
                if (!TextUtils.isEmpty(code)) {
                    selectedEducation.value = value;
                    selectedEducation.key = lookupCodeById(spinnerId, value);
                }
            } else if (spinnerId == R.id.spinner_occupation) {
                if (!TextUtils.isEmpty(code)) {
                    selectedOccupation.value = value;
                    selectedOccupation.key = lookupCodeById(spinnerId, value);
                }
            } else if (spinnerId == R.id.spinner_honest_type) {
                // The first event is ignored and its row view hidden, so the selection restored by
                // fillAccountInfo is not treated as a user choice. Later events show the view
                // again, and the "-1" that an empty name maps to is skipped.
                if (firstSelection) {//第一次选择不做处理
                    view.setVisibility(View.INVISIBLE);
                    firstSelection = false;
                } else {
                    view.setVisibility(View.VISIBLE);
                    if ("-1".equals(code)) {//不选择状态不处理
                        return;
                    }
                    selectedHonestType.value = value;
                    selectedHonestType.key = lookupCodeById(spinnerId, value);
                }

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //什么也不做
        }
    }
}
