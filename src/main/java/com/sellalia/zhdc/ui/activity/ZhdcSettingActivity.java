/*
 * Builds the hedging settings screen. loadSettings reads option lists from the "组合对冲" section of
 * the trade config and fills the first option of each into its row. A row click opens an action
 * sheet whose pick replaces that row's text and tag. The confirm button packs every row's tag, the
 * summed position value and the position list passed in by intent into a HoldingInfo and starts
 * one of two trade activities. Each value TextView holds the visible label as text and the stored
 * code as its tag. loadSettings depends on valueViews, so initView has to run before initLogic.
 */
package com.sellalia.zhdc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.utils.DialogCreator;
import com.sellalia.utils.IniFile;
import com.sellalia.zhdc.ui.dialog.HoldingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZhdcSettingActivity extends BaseActivity {

    /**
     * Holds the action sheet most recently built by showPicker; the item-click listener dismisses
     * through this field.
     */
    private com.flyco.dialog.widget.ActionSheetDialog dialog;
    private TextView totalView;
    private LinearLayout bdspLayout;
    private TextView bdspView;
    private LinearLayout jszqLayout;
    private TextView jszqView;
    private LinearLayout sjfwLayout;
    private TextView sjfwView;
    private LinearLayout jqsylLayout;
    private TextView jqsylView;
    private LinearLayout bataLayout;
    private TextView bataView;
    private CheckBox rgCheckBox;
    private CheckBox ktCheckBox;
    private LinearLayout dcszLayout;
    private TextView dcszView;
    public ArrayList<LoginInfo> positions;//当前持仓
    /**
     * displayValues and storedValues are filled crosswise in loadSettings, so storedValues holds
     * labels and displayValues holds stored codes.
     */
    private Map<String, String[]> displayValues = new HashMap<>();
    private Map<String, String[]> storedValues = new HashMap<>();
    /**
     * Maps config keys to the TextViews that show them; keys absent here still have their option
     * arrays loaded, but no view is prefilled.
     */
    private Map<String, TextView> valueViews = new HashMap<>();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_setting_activity);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("对冲设置");

        totalView = (TextView) findViewById(R.id.tv_zhsz_value);

        bdspLayout = (LinearLayout) findViewById(R.id.llyt_click_bdsp);
        bdspView = (TextView) findViewById(R.id.tv_bdsp_value);
        bdspLayout.setOnClickListener(clickListener);

        jszqLayout = (LinearLayout) findViewById(R.id.llyt_click_jszq);
        jszqView = (TextView) findViewById(R.id.tv_jszq_value);
        jszqLayout.setOnClickListener(clickListener);

        sjfwLayout = (LinearLayout) findViewById(R.id.llyt_click_sjfw);
        sjfwView = (TextView) findViewById(R.id.tv_sjfw_value);
        sjfwLayout.setOnClickListener(clickListener);

        jqsylLayout = (LinearLayout) findViewById(R.id.llyt_click_jqsyl);
        jqsylView = (TextView) findViewById(R.id.tv_jqsyl_value);
        jqsylLayout.setOnClickListener(clickListener);

        bataLayout = (LinearLayout) findViewById(R.id.llyt_click_bata);
        bataView = (TextView) findViewById(R.id.tv_bata_value);
        bataLayout.setOnClickListener(clickListener);

        rgCheckBox = (CheckBox) findViewById(R.id.cb_rg);
        ktCheckBox = (CheckBox) findViewById(R.id.cb_kt);
        rgCheckBox.setOnClickListener(clickListener);
        ktCheckBox.setOnClickListener(clickListener);

        dcszLayout = (LinearLayout) findViewById(R.id.llyt_click_dcsz);
        dcszView = (TextView) findViewById(R.id.tv_dcsz_value);
        dcszLayout.setOnClickListener(clickListener);

        Button btSetting = (Button) findViewById(R.id.btn_click_dc_settings);
        btSetting.setOnClickListener(clickListener);

        // There is no c7 entry, so a c7 option list is loaded but never shown or picked.
        valueViews.put("c2", bdspView);
        valueViews.put("c3", jszqView);
        valueViews.put("c4", sjfwView);
        valueViews.put("c5", jqsylView);
        valueViews.put("c6", bataView);
        valueViews.put("c8", dcszView);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initLogic() {
        loadSettings();
        // The sum below iterates these positions, so the intent must carry this extra.
        positions = (ArrayList<LoginInfo>) getIntent().getSerializableExtra("CHI_CANG_DATA");//当前持仓

        //统计持仓总值
        double total = 0;
        for (LoginInfo p : positions) {
            // A nonce that cannot be parsed counts as 0; for example "12.5", "abc" and "3" add up
            // to 15.5.
            double nonce = 0;
            try {
                nonce = Double.valueOf(p.nonce);
            } catch (Exception ignore) {
            }
            total += nonce;
        }
        // Three decimals, e.g. 15.5 becomes "15.500"; this text is later sent as info.code.
        totalView.setText(String.format("%.3f", total));
    }

    private void loadSettings() {
        IniFile tradeCfg = app.getTradeCfg();
        // The loop starts at i = 1, so the keys read are c2 through c{cn}; with cn = 8 that is
        // c2..c8, and a cn of 0 or 1 loads nothing.
        int cn = tradeCfg.getInt("组合对冲", "cn", 0);
        for (int i = 1; i < cn; i++) {
            String key = String.format("c%d", i + 1);
            String value = tradeCfg.getString("组合对冲", key, "");
            // An entry looks like "prefix:label,code|label,code"; the part before the first colon
            // is ignored, so "x:A,1|B,2" gives labels {A, B} and codes {1, 2}. An entry without a
            // colon, or a pair without a comma, throws ArrayIndexOutOfBoundsException.
            String[] values = value.split(":");
            String[] kv = values[1].split("\\|");
            String[] display = new String[kv.length]; // 显示的值
            String[] toStore = new String[kv.length]; // 要存的值
            for (int j = 0; j < kv.length; j++) {
                String[] pair = kv[j].split(",");
                display[j] = pair[0];
                toStore[j] = pair[1];
            }
            TextView valueView = valueViews.get(key);
            if (valueView != null) {
                // The first pair is the default, and it is set the same way a picker choice is,
                // with the code in the tag and the label as the text.
                valueView.setTag(toStore[0]);
                valueView.setText(display[0]);
            }
            storedValues.put(key, display);
            displayValues.put(key, toStore);
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Only message 102 has an effect, which is to hide the loading indicator.
        switch (msg.what) {
            case 102:
                dismissLoading();
                break;
            case 100:
                break;
            default:
                break;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llyt_click_bdsp: // 选择标的商品
                    // Labels are passed as the dialog items and codes as the parallel values, so a
                    // pick puts the code into the row's tag.
                    showPicker(bdspView, "标的商品", storedValues.get("c2"), displayValues.get("c2"));
                    break;
                case R.id.llyt_click_jszq: // 选择计算周期
                    showPicker(jszqView, "计算周期", storedValues.get("c3"), displayValues.get("c3"));
                    break;
                case R.id.llyt_click_sjfw: // 选择时间范围
                    showPicker(sjfwView, "时间范围", storedValues.get("c4"), displayValues.get("c4"));
                    break;
                case R.id.llyt_click_jqsyl: // 选择加权收益率
                    showPicker(jqsylView, "加权收益率", storedValues.get("c5"), displayValues.get("c5"));
                    break;
                case R.id.llyt_click_bata: // 选择Bata取值
                    showPicker(bataView, "Bata取值", storedValues.get("c6"), displayValues.get("c6"));
                    break;
                case R.id.llyt_click_dcsz: // 选择对冲市值
                    showPicker(dcszView, "对冲市值", storedValues.get("c8"), displayValues.get("c8"));
                    break;
                case R.id.btn_click_dc_settings: // 确定并进入交易
                    // Every field comes from a row's tag, except code, which is the displayed
                    // total, and level, which is the position count. The Byte, Short and Integer
                    // parses need numeric tags, and a row whose key was never loaded has a null
                    // tag, so its parse throws NumberFormatException.
                    HoldingInfo info = new HoldingInfo();
                    info.code = totalView.getText().toString();//标的市值
                    info.name = (String) bdspView.getTag();//证劵名称
                    info.market = Byte.valueOf((String) jszqView.getTag());
                    info.kind = Short.valueOf((String) sjfwView.getTag());
                    info.direction = Byte.valueOf((String) jqsylView.getTag());
                    info.account = (String) dcszView.getTag();
                    info.positions = positions;
                    info.level = (short) positions.size();
                    info.amount = Integer.valueOf((String) bataView.getTag());
                    // The cb_rg and cb_kt cases keep these checkboxes exclusive, so at most one
                    // trade activity starts; with neither checked, confirm does nothing. Both
                    // routes pass info under the extra key "1".
                    if (rgCheckBox.isChecked()) {
                        Intent intent = new Intent(ZhdcSettingActivity.this, ZhdcTradeRenGuActivity.class);
                        intent.putExtra("1", info);
                        startActivity(intent);
                    }
                    if (ktCheckBox.isChecked()) {
                        Intent intent = new Intent(ZhdcSettingActivity.this, ZhdcTradeKTActivity.class);
                        intent.putExtra("1", info);
                        startActivity(intent);
                    }
                    break;
                case R.id.cb_rg:
                    // Checking one box clears the other, while unchecking leaves both off.
                    if (rgCheckBox.isChecked()) {
                        ktCheckBox.setChecked(false);
                    }
                    break;
                case R.id.cb_kt:
                    if (ktCheckBox.isChecked()) {
                        rgCheckBox.setChecked(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a new dialog on each call. The items and values arrays must be index-aligned, and
     * they are, since loadSettings fills them from the same pair loop. Picking index k writes
     * label k as the text and code k as the tag.
     */
    private void showPicker(final TextView targetView, String title, final String[] items, final String[] values) {
        dialog = new DialogCreator.Builder()
                .setTitle(title)
                .setItems(items)
                .setContext(this)
                .setTextSize(16)
                .build().create();
        dialog.setOnOperItemClickL(new com.flyco.dialog.listener.OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> adapterview, View view, int location, long id) {
                targetView.setText(items[location]);
                targetView.setTag(values[location]);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
