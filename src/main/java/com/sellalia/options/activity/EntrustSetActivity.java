/*
 * Shows and edits the order-entry settings kept in mobileApp.spUtils: four on/off switches, the
 * default price name, the default lot count, three split-order counts, the split interval and the
 * login-time option. initView looks up the views, sets mobileApp and loads the price name and the
 * confirm switch. initLogic fills the other rows from stored values, and initListeners wires the
 * clicks, so both need initView to have run first. Each switch tap flips its flag, swaps the icon
 * and saves at once. Each count or time row opens a MultiChoiceDialog whose callback checks the
 * input before storing it.
 */
package com.sellalia.options.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.main.activity.DefalutPriceActivity;

/**
 * 委托设置界面
 */
public class EntrustSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Application singleton assigned in initView; its spUtils store holds every setting this
     * screen reads and writes, so no method here may use it before initView has run.
     */
    private QlMobileApp mobileApp;
    private ImageView orderConfirmImage; // 下单确认框
    private ImageView xjDivideImage; // 限价委托-单笔拆单
    private ImageView sjDivideImage; // 市价委托 - 单笔拆单
    private ImageView riskRemindImage; // 风险提示框
    private RelativeLayout defaultPriceLayout; // 默认买卖价格
    private RelativeLayout defaultNumberLayout; // 默认开仓手数
    private RelativeLayout xjDivideHushiLayout; // 限价委托 - 默认拆单手数(沪市)
    private RelativeLayout xjDivideShengshiLayout; // 限价委托 - 默认拆单手数(深市)
    private RelativeLayout sjDivideLayout; // 市价委托 - 默认拆单手数
    private RelativeLayout defaultTimeLayout; // 默认拆单间隔时间
    private TextView priceNameText;
    private TextView numText;
    private TextView xjDivideHushiText;
    private TextView xjDivideShengshiText;
    private TextView sjDivideNumText;
    private TextView defaultTimeText;
    /**
     * Built on first use in showLoginTimeDialog and reused afterwards, so its radio selection
     * carries over between openings.
     */
    private Dialog loginTimeDialog;
    /**
     * These four flags mirror the switch icons; initView and initLogic overwrite the initial
     * values from spUtils, and onClick flips each one and writes it back under the same key it was
     * read from.
     */
    private boolean orderConfirm = true;
    private boolean xjDivide = false;
    private boolean riskRemind = false;
    private boolean sjDivide = false;

    @Override
    public void processMessage(Message msg) {
    }

    @Override
    protected void initData(Bundle savedInstance) {
        setContentView(R.layout.ql_activity_entrust_set);
        // Shows the limit-price block, the market-price block and the default-price row only when
        // app.mConfigInfo enables them. It runs right after setContentView because it
        // looks up views in that layout.
        applyConfigVisibility(); // 权限适配
    }

    @Override
    protected void initLayout() {
    }

    /* 根据config表进行权限适配 */
    private void applyConfigVisibility() {
        LinearLayout llytXj = (LinearLayout) findViewById(R.id.llyt_xianjia);
        LinearLayout llytSj = (LinearLayout) findViewById(R.id.llyt_shijia);
        RelativeLayout rl_defaultPrice = (RelativeLayout) findViewById(R.id.rl_defaultPrice);
        llytXj.setVisibility(app.mConfigInfo.isXianJiaChaiDanEnabled() ? View.VISIBLE : View.GONE);
        llytSj.setVisibility(app.mConfigInfo.isShiJiaChaiDanEnabled() ? View.VISIBLE : View.GONE);
        rl_defaultPrice.setVisibility(app.mConfigInfo.isEntrustDefaultPriceEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initLogic() {
        // 默认拆单开关
        xjDivide = mobileApp.spUtils.getBoolean("dp_is_xj_divide", false); // 限价委托
        // Only the on state is drawn here, so a stored false keeps whatever icon the layout
        // supplies; the risk switch below works the other way round, changing its icon only when
        // it is off, since its stored default is true.
        if (xjDivide) {
            xjDivideImage.setImageResource(R.mipmap.rbtn_on);
        }
        sjDivide = mobileApp.spUtils.getBoolean("dp_is_sj_divide", false); // 市价委托
        if (sjDivide) {
            sjDivideImage.setImageResource(R.mipmap.rbtn_on);
        }
        riskRemind = mobileApp.spUtils.getBoolean("is_risk_remind", true);
        if (!riskRemind) {
            riskRemindImage.setImageResource(R.mipmap.rbtn_off);
        }
        // 默认开仓手数
        String defaultNum = mobileApp.spUtils.getString("dp_number");
        // An empty dp_number falls back to the string resource for display only; unlike the three
        // split counts below, that default is not written back to spUtils.
        if (TextUtils.isEmpty(defaultNum)) {
            defaultNum = getString(R.string.txt_default_kc_number);
        }
        numText.setText(defaultNum);
        // 限价委托 - 默认拆单手数(沪市)
        String xjDivideNum_hushi = mobileApp.spUtils.getString("dp_xj_divide_number_hushi");
        if (TextUtils.isEmpty(xjDivideNum_hushi)) {
            xjDivideNum_hushi = getString(R.string.text_xianjia_defaultnum_hushi);
            // Writing the default back gives later reads of this key, such as the restore path in
            // showNumberDialog, a real count instead of an empty string.
            mobileApp.spUtils.putString("dp_xj_divide_number_hushi", xjDivideNum_hushi);
        }
        // 限价委托 - 默认拆单手数(深市)
        String xjDivideNum_shenshi = mobileApp.spUtils.getString("dp_xj_divide_number_shi");
        if (TextUtils.isEmpty(xjDivideNum_shenshi)) {
            xjDivideNum_shenshi = getString(R.string.text_xianjia_defaultnum_shengshi);
            mobileApp.spUtils.putString("dp_xj_divide_number_shi", xjDivideNum_shenshi);
        }
        // 市价委托 - 默认拆单手数
        String sjDivideNum = mobileApp.spUtils.getString("dp_sj_divide_number");
        if (TextUtils.isEmpty(sjDivideNum)) {
            sjDivideNum = getString(R.string.text_shijia_defaultnum);
            mobileApp.spUtils.putString("dp_sj_divide_number", sjDivideNum);
        }
        xjDivideHushiText.setText(xjDivideNum_hushi);
        xjDivideShengshiText.setText(xjDivideNum_shenshi);
        sjDivideNumText.setText(sjDivideNum);
        // 默认拆单间隔时间
        int initDefaultTime = Integer.valueOf(getString(R.string.txt_split_interval_time));
        int defaultTime = mobileApp.spUtils.getInt("dp_time",initDefaultTime);
        defaultTimeText.setText(defaultTime + "");
        TextView tvTime = (TextView) findViewById(R.id.tv_setting_time);
        // Shows the login-time label exactly as showLoginTimeDialog last saved it.
        tvTime.setText(mobileApp.spUtils.getString("SETTING_LOGIN_TIME"));
    }

    @Override
    protected void initListeners() {
        orderConfirmImage.setOnClickListener(this);
        defaultNumberLayout.setOnClickListener(this);
        defaultTimeLayout.setOnClickListener(this);
        xjDivideHushiLayout.setOnClickListener(this);
        xjDivideShengshiLayout.setOnClickListener(this);
        sjDivideLayout.setOnClickListener(this);
        xjDivideImage.setOnClickListener(this);
        sjDivideImage.setOnClickListener(this);
        riskRemindImage.setOnClickListener(this);
        // The login-time row gets its own listener rather than going through onClick, and opens
        // the lazily built dialog.
        findViewById(R.id.rl_setting_login_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginTimeDialog();
            }
        });
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("委托设置");
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        defaultPriceLayout = (RelativeLayout) findViewById(R.id.rl_defaultPrice);
        priceNameText = (TextView) findViewById(R.id.tv_dPrice);
        defaultNumberLayout = (RelativeLayout) findViewById(R.id.rl_defaultNumber);
        numText = (TextView) findViewById(R.id.tv_num);
        xjDivideHushiLayout = (RelativeLayout) findViewById(R.id.rl_xj_defaultDivideNum_Hushi);
        xjDivideShengshiLayout = (RelativeLayout) findViewById(R.id.rl_xj_defaultDivideNum_Shengshi);
        sjDivideLayout = (RelativeLayout) findViewById(R.id.rl_sj_defaultDivideNum);
        xjDivideHushiText = (TextView) findViewById(R.id.tv_xj_Dividenum_Hushi);
        xjDivideShengshiText = (TextView) findViewById(R.id.tv_xj_Dividenum_Shengshi);
        sjDivideNumText = (TextView) findViewById(R.id.tv_sj_defaultDividenum);
        defaultTimeLayout = (RelativeLayout) findViewById(R.id.rl_defaultTime);
        defaultTimeText = (TextView) findViewById(R.id.tv_defaultTime);
        defaultPriceLayout.setOnClickListener(this);
        // mobileApp must be set here, before the spUtils reads just below and before initLogic
        // runs.
        mobileApp = QlMobileApp.getInstance();
        String defaultPrice = mobileApp.spUtils.getString("dp_name");
        // An empty name shows 对手价 without saving it, while a stored 最新价 is replaced by 挂单价 both on
        // screen and in spUtils, so the replacement happens the first time this screen opens.
        if (TextUtils.isEmpty(defaultPrice)) {
            defaultPrice = "对手价";
        } else if (TextUtils.equals(defaultPrice, "最新价")) {
            defaultPrice = "挂单价";
            mobileApp.spUtils.putString("dp_name", "挂单价");
        }
        priceNameText.setText(defaultPrice);
        orderConfirmImage = (ImageView) findViewById(R.id.iv_order);
        xjDivideImage = (ImageView) findViewById(R.id.iv_xj_defaultDivide);
        sjDivideImage = (ImageView) findViewById(R.id.iv_sj_defaultDivide);
        riskRemindImage = (ImageView) findViewById(R.id.iv_risk);
        orderConfirm = mobileApp.spUtils.getBoolean("is_order_confirm", true);// 下单确认框
        orderConfirmImage
                .setImageResource(orderConfirm ? R.mipmap.rbtn_on : R.mipmap.rbtn_off);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.rl_defaultPrice) {
            // Request code 0x01; onActivityResult does not check it and reacts only to result code
            // 101 with extras.
            startActivityForResult(new Intent(this, DefalutPriceActivity.class), 0x01);
        } else if (vId == R.id.iv_order) { // 下单确认框
            if (orderConfirm) {
                orderConfirm = false;
                orderConfirmImage.setImageResource(R.mipmap.rbtn_off);
            } else {// 开启
                orderConfirm = true;
                orderConfirmImage.setImageResource(R.mipmap.rbtn_on);
            }
            // The switch is persisted on every tap, so there is no separate save step when the
            // screen closes.
            mobileApp.spUtils.putBoolean("is_order_confirm", orderConfirm);
        } else if (vId == R.id.rl_defaultNumber) {
            showNumberDialog(R.id.tv_num);
        } else if (vId == R.id.rl_xj_defaultDivideNum_Hushi) {
            showNumberDialog(R.id.tv_xj_Dividenum_Hushi);
        } else if (vId == R.id.rl_xj_defaultDivideNum_Shengshi) {
            showNumberDialog(R.id.tv_xj_Dividenum_Shengshi);
        } else if (vId == R.id.rl_sj_defaultDivideNum) {
            showNumberDialog(R.id.tv_sj_defaultDividenum);
        } else if (vId == R.id.rl_defaultTime) {
            showTimeDialog();
        } else if (vId == R.id.iv_xj_defaultDivide) {
            if (xjDivide) {// 关闭
                xjDivideImage.setImageResource(R.mipmap.rbtn_off);
                xjDivide = false;
            } else {// 开启
                xjDivideImage.setImageResource(R.mipmap.rbtn_on);
                xjDivide = true;
            }
            // Along with the switch, the Shanghai and Shenzhen limit counts are saved from their
            // text views, trimmed, so the stored counts match what is on screen when the switch
            // changes.
            mobileApp.spUtils.putBoolean("dp_is_xj_divide", xjDivide);
            mobileApp.spUtils.putString("dp_xj_divide_number_hushi", xjDivideHushiText.getText().toString().trim());
            mobileApp.spUtils.putString("dp_xj_divide_number_shi", xjDivideShengshiText.getText().toString().trim());
        } else if (vId == R.id.iv_sj_defaultDivide) {
            if (sjDivide) {// 关闭
                sjDivideImage.setImageResource(R.mipmap.rbtn_off);
                sjDivide = false;
            } else {// 开启
                sjDivideImage.setImageResource(R.mipmap.rbtn_on);
                sjDivide = true;
            }
            mobileApp.spUtils.putBoolean("dp_is_sj_divide", sjDivide);
            // Saves the market count shown on screen together with the switch, as the limit branch
            // above does.
            mobileApp.spUtils.putString("dp_sj_divide_number", sjDivideNumText.getText().toString().trim());
        } else if (vId == R.id.iv_risk) {
            if (riskRemind) {// 关闭
                riskRemindImage.setImageResource(R.mipmap.rbtn_off);
                riskRemind = false;
            } else {// 开启
                riskRemindImage.setImageResource(R.mipmap.rbtn_on);
                riskRemind = true;
            }
            mobileApp.spUtils.putBoolean("is_risk_remind", riskRemind);
        }
    }

    /**
     * Opens an input dialog for one of four count rows, identified by its TextView id; the id
     * picks the title, the row's current text seeds the input, and the callback picks the key and
     * the upper limit.
     */
    private void showNumberDialog(final int viewId) {
        // 根据不同的情况进行弹框操作
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        String title = "";
        if (viewId == R.id.tv_num) {
            title = "设置默认开仓张数";
        } else if (viewId == R.id.tv_xj_Dividenum_Hushi) {
            title = "设置沪市期权限价每单拆单张数";
        } else if (viewId == R.id.tv_xj_Dividenum_Shengshi) {
            title = "设置深市期权限价每单拆单张数";
        } else if (viewId == R.id.tv_sj_defaultDividenum) {
            title = "设置期权市价每单拆单张数";
        }
        dialog.setTitle(title);
        dialog.setInputText(((TextView) findViewById(viewId)).getText().toString(),
                new MultiChoiceDialog.OnChoiceListener() {

                    @Override
                    public void onChoice(String choiceText, int position) {
                        // 去除前面的0
                        String num = choiceText.replaceAll("^(0+)", "");
                        if (TextUtils.isEmpty(num)) {
                            num = "1";
                        }
                        TextView textView = (TextView) findViewById(viewId);
                        // The default open count is saved with no numeric or range check; only the
                        // three split counts below are bounded.
                        if (viewId == R.id.tv_num) {
                            mobileApp.spUtils.putString("dp_number", num);
                            textView.setText(num);
                        } else if (viewId == R.id.tv_xj_Dividenum_Hushi) {
                            // 需要判断输入的大小
                            if (isNotInt(num) || Integer.parseInt(num) > Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi))) {
                                showMessage("沪市期权默认限价拆单不能超过" + getString(R.string.text_xianjia_defaultnum_hushi));
                                // On rejection the row is reset to the stored count, or to the
                                // resource default when none is stored, so a refused entry never
                                // stays on screen.
                                textView.setText(TextUtils.isEmpty(mobileApp.spUtils.getString("dp_xj_divide_number_hushi")) ? getString(R.string.text_xianjia_defaultnum_hushi) : mobileApp.spUtils.getString("dp_xj_divide_number_hushi"));
                            } else {
                                mobileApp.spUtils.putString("dp_xj_divide_number_hushi", num);
                                textView.setText(num);
                            }
                        } else if (viewId == R.id.tv_xj_Dividenum_Shengshi) {
                            // 需要判断输入的大小
                            if (isNotInt(num) || Integer.parseInt(num) > Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi))) {
                                showMessage("深市期权默认限价拆单不能超过" + getString(R.string.text_xianjia_defaultnum_shengshi));
                                textView.setText(TextUtils.isEmpty(mobileApp.spUtils.getString("dp_xj_divide_number_shi")) ? getString(R.string.text_xianjia_defaultnum_shengshi) : mobileApp.spUtils.getString("dp_xj_divide_number_shi"));
                            } else {
                                mobileApp.spUtils.putString("dp_xj_divide_number_shi", num);
                                textView.setText(num);
                            }
                        } else if (viewId == R.id.tv_sj_defaultDividenum) {
                            // 需要判断输入的大小
                            if (isNotInt(num) || Integer.parseInt(num) > Integer
                                    .parseInt(getString(R.string.text_shijia_defaultnum))) {
                                showMessage("期权默认市价拆单不能超过" + getString(R.string.text_shijia_defaultnum));
                                textView.setText(TextUtils.isEmpty(mobileApp.spUtils.getString("dp_sj_divide_number")) ? getString(R.string.text_shijia_defaultnum) : mobileApp.spUtils.getString("dp_sj_divide_number"));
                            } else {
                                mobileApp.spUtils.putString("dp_sj_divide_number", num);
                                textView.setText(num);
                            }
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Returns true exactly when Integer.parseInt throws NumberFormatException, which covers
     * non-digits, an empty string and values outside int range.
     */
    private static boolean isNotInt(String s) {
        try {
            Integer.parseInt(s);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private void showTimeDialog() {
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("设置默认拆单间隔时间");
        dialog.setInputText(defaultTimeText.getText().toString(),
                new MultiChoiceDialog.OnChoiceListener() {

                    @Override
                    public void onChoice(String choiceText, int position) {
                        // -1 marks both an empty input and a parse failure; being below 200, it is
                        // always rejected by the check that follows.
                        int num = -1;
                        try {
                            num = choiceText.isEmpty() ? -1 : Integer.parseInt(choiceText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Accepted range is 200 to 999 inclusive: 200 and 999 are saved, while 199
                        // and 1000 show the message and leave both dp_time and the row text
                        // unchanged.
                        if(num == -1 || num >= 1000 || num < 200){
                            showMessage("拆单委托时间超过系统设置(200<=x<1000),请重新输入");
                            return;
                        }
                        // The parsed int goes to spUtils, while the row shows the text as typed.
                        mobileApp.spUtils.putInt("dp_time",num);
                        defaultTimeText.setText(choiceText);
                    }
                });
        dialog.show();
    }


    private void showLoginTimeDialog(){
        if (loginTimeDialog == null){
            loginTimeDialog = new Dialog(this, R.style.dialog_transparent);
            loginTimeDialog.setContentView(R.layout.ql_dialog_setting_login_time);
            RadioGroup rgp = (RadioGroup) loginTimeDialog.findViewById(R.id.rgp);
            final RadioButton Rbtn1 = (RadioButton) loginTimeDialog.findViewById(R.id.rbtn_1);
            final RadioButton Rbtn2 = (RadioButton) loginTimeDialog.findViewById(R.id.rbtn_2);
            final RadioButton Rbtn3 = (RadioButton) loginTimeDialog.findViewById(R.id.rbtn_3);
            String pref = mobileApp.spUtils.getString("SETTING_LOGIN_TIME");
            // Ticks the button whose resource string equals the saved label; if none matches, no
            // button starts checked.
            if (getResources().getString(R.string.always_login).equals(pref)){
                Rbtn1.setChecked(true);
            }else if(getResources().getString(R.string.fifteen_minute_exit).equals(pref)){
                Rbtn2.setChecked(true);
            }else if(getResources().getString(R.string.thirty_minute_exit).equals(pref)){
                Rbtn3.setChecked(true);
            }

            // The listener is attached after the preselection above, so restoring the saved choice
            // neither writes it back nor dismisses the dialog.
            rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Stays empty if the checked id is none of the three buttons, in which case an
                    // empty label is shown and stored.
                    String strCheckedValue = "";
                    switch (radioGroup.getCheckedRadioButtonId()){
                        case R.id.rbtn_1:
                            strCheckedValue = Rbtn1.getText().toString().trim();
                            break;
                        case R.id.rbtn_2:
                            strCheckedValue = Rbtn2.getText().toString().trim();
                            break;
                        case R.id.rbtn_3:
                            strCheckedValue = Rbtn3.getText().toString().trim();
                            break;
                    }
                    TextView tvTime = (TextView) findViewById(R.id.tv_setting_time);
                    tvTime.setText(strCheckedValue);
                    // The stored label is the button text, which initLogic later shows in
                    // tv_setting_time and this method compares against the string resources when
                    // preselecting.
                    mobileApp.spUtils.putString("SETTING_LOGIN_TIME",strCheckedValue);
                    loginTimeDialog.dismiss();
                }
            });
        }
        loginTimeDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 101 with a non-null Intent updates the label; the request code is
        // ignored and nothing is saved here.
        if (resultCode == 101 &&
                data != null) {
            String price_name = data.getStringExtra("dp_name");
            priceNameText.setText(price_name);
        }
    }

}
