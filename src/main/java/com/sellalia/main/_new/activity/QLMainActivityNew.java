/*
 * Runs the app's main screen: it builds a bottom RadioGroup of tabs from ini-file menu entries,
 * keeps one fragment per tab in fragmentList, and swaps them with hide/add/show transactions. The
 * single onCheckedChangeListener is where every tab switch happens, whether from user taps,
 * onResume after a timeout, onActivityResult after a login screen, or an IntPair EventBus event.
 * For the trade tab it may open a login activity instead of switching. initViews must build
 * fragmentList before it attaches the listener and selects the saved tab, because the listener
 * indexes fragmentList by checkedId. The class also shows a one-time privacy/disclaimer consent
 * dialog and announcement dialogs, and registers with EventBus, unregistering in onDestroy.
 */
package com.sellalia.main._new.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;


import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.service.AppStatusService;
import com.sellalia.common.basenew.BaseActivityNew;
import com.sellalia.hq.fragment.QQBDFragment;
import com.sellalia.hq.fragment.ZxFragment;
import com.sellalia.login.IntPair;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main.activity.YinsilActivity;
import com.sellalia.main.fragment.MoreFragment;
import com.sellalia.main.fragment.SettingFragment;
import com.sellalia.main.fragment.SyFragment;
import com.sellalia.main.fragment.TradeFragment;
import com.sellalia.policy.fragment.PolicySelectFragment;
import com.sellalia.utils.AppNameUtils;
import com.sellalia.utils.AssetFileUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DrawableUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.ResIds;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QLMainActivityNew extends BaseActivityNew implements QlMainView {
    private static final String TAG = QLMainActivityNew.class.getSimpleName();
    /**
     * Number of "menuN" keys to read, taken from main/num; it bounds the loop and can exceed the
     * number of buttons, because empty entries are skipped.
     */
    private int menuCount = 0;
    /**
     * Time of the last back press, in ms; starting at 0 means the first press always falls into
     * the toast branch.
     */
    private long lastBackTime = 0;
    /**
     * Indexed by tab id (checkedId), so position i must hold the fragment for the button whose id
     * is i.
     */
    public List<BaseFragment> fragmentList = new ArrayList<>();
    /**
     * -1 means no fragment has been shown yet, so the first switch has nothing to hide.
     */
    private int currentIndex = -1;
    /**
     * Restored from the "position" extra in initData and applied in initViews; the default 0
     * selects the first button.
     */
    private int savedPosition = 0;
    /**
     * Assigned in initFragments; the listener reads and writes its selectedTab, so it must not be
     * null when the trade tab is chosen without stock.
     */
    private TradeFragment tradeFragment = null;
    /**
     * Set to the position (tab id) of the menu named "交易"; the listener compares it with
     * checkedId to decide when the trade tab triggers the login branches.
     */
    private int tradeId = -1;
    /**
     * True only when HaveStock/isHave is 1; it picks which login branch the listener takes for the
     * trade tab.
     */
    private boolean haveStock = false;
    @BindView(R.id.rl_btm)
    RadioGroup rlBtmBar;
    private QlMainPresenter presenter;

    @Override
    protected void onResume() {
        super.onResume();
        // Either timeout flag clears both flags and resets the screen by driving the listener with
        // id 0, which switches to fragment 0 unless id 0 is the trade tab and a login branch
        // returns first.
        if (app.IsQQTimeOut || app.IsGPTimeOut) {
            if (app.IsQQTimeOut) {
                app.IsQQTimeOut = false;
            }
            if (app.IsGPTimeOut) {
                app.IsGPTimeOut = false;
            }
            // Calling the listener directly switches the fragment without checking a button, so
            // the next line re-checks the button at currentIndex to bring the bar back in line.
            onCheckedChangeListener.onCheckedChanged(rlBtmBar, 0);
            setSelectedTab(currentIndex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 转入后台时提示，点击提示回到主界面
        Intent status = new Intent(this, AppStatusService.class);
        status.putExtra("className", getClass().getName());
        status.putExtra("pageName", getApplicationInfo().processName);
        startService(status);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from EventBus so no events reach it after destruction.
        initScreenSize();
    }

    /**
     * Shows a non-cancelable consent dialog only when PrivacyProtocol/protocol is 1 and the stored
     * yinSiXieYiAndMianZe flag is still false.
     */
    private void showPrivacyDialog() {
        int protocol = iniFile.getInt("PrivacyProtocol", "protocol", 0);//默认不显示隐私协议 0:不显示 1：显示
        boolean yinSiXieYiAndMianZe = app.spUtils.getBoolean("yinSiXieYiAndMianZe", false);
        if (protocol != 1) return;
        if (yinSiXieYiAndMianZe) return;//已同意过则不再显示
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_yinsi_item, null, false);
        TextView tv_title = inflate.findViewById(R.id.tv_title);
        RelativeLayout re_ysxy = inflate.findViewById(R.id.re_ysxy);
        CheckBox cb_ysxy = inflate.findViewById(R.id.cb_ysxy);
        RelativeLayout re_mzsm = inflate.findViewById(R.id.re_mzsm);
        CheckBox cb_mzsm = inflate.findViewById(R.id.cb_mzsm);
        Button btn_cancel = inflate.findViewById(R.id.btn_cancel);
        Button btn_confirm = inflate.findViewById(R.id.btn_confirm);
        TextView tv_ysxy = inflate.findViewById(R.id.tv_ysxy);
        TextView tv_mzsm = inflate.findViewById(R.id.tv_mzsm);
        // For QS id 49 the buttons get different labels, and cancel goes through setupStatusBar
        // instead of exiting at once.
        if (app.getQSIDFromMIniFile() == 49) {
            btn_cancel.setText("不同意");
            btn_confirm.setText("同意并继续");
        }
        String dialogtitle = iniFile.getString("PrivacyProtocol", "dialogtitle", "");
        String yingsicontent = iniFile.getString("PrivacyProtocol", "yingsicontent", "");
        String mianzecontent = iniFile.getString("PrivacyProtocol", "mianzecontent", "");
        tv_title.setText(dialogtitle);
        // An empty text hides the whole row, checkbox included; the checkbox listeners use this
        // visibility to decide whether one box or both must be ticked.
        if (!TextUtils.isEmpty(yingsicontent)) {
            tv_ysxy.setText(yingsicontent);
        } else {
            re_ysxy.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mianzecontent)) {
            tv_mzsm.setText(mianzecontent);
        } else {
            re_mzsm.setVisibility(View.GONE);
        }
        // Confirm starts disabled, and only the checkbox listeners can enable it.
        btn_confirm.setEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_translucent);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(inflate, 0, 0, 0, 0);
        alertDialog.show();
        // For QS id 61 the privacy text opens a web page; otherwise it shows the bundled asset
        // text (type "0").
        tv_ysxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getQSIDFromMIniFile() == 61) {
                    openPrivacyPage();
                } else {
                    showPolicyDetail("0");
                }
            }
        });
        tv_mzsm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPolicyDetail("1");
            }
        });
        // Storing true makes later launches return early at the yinSiXieYiAndMianZe check.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.spUtils.putBoolean("yinSiXieYiAndMianZe", true);
                alertDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For id 49 the consent dialog stays open under the explanation dialog; other ids
                // store false, dismiss it and end the process.
                if (app.getQSIDFromMIniFile() == 49) {
                    setupStatusBar();
                } else {
                    app.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                    alertDialog.dismiss();
                    System.exit(0);
                }
            }
        });
        cb_ysxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is enabled only when every visible box is ticked. For example, with both
                // rows visible, ysxy ticked and mzsm not gives a gray disabled button; ticking
                // mzsm turns it blue and enabled.
                if (v.getId() == R.id.cb_ysxy) {//隐私协议选框
                    if (re_mzsm.getVisibility() == View.VISIBLE) {//有免责声明
                        if (cb_ysxy.isChecked() && cb_mzsm.isChecked()) {
                            btn_confirm.setEnabled(true);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_blue));
                        } else {
                            btn_confirm.setEnabled(false);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_gray));
                        }
                    } else {
                        if (cb_ysxy.isChecked()) {
                            btn_confirm.setEnabled(true);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_blue));
                        } else {
                            btn_confirm.setEnabled(false);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_gray));
                        }
                    }
                }
            }
        });
        cb_mzsm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the ysxy listener with the roles swapped: if the privacy row is hidden,
                // only the disclaimer box decides.
                if (v.getId() == R.id.cb_mzsm) {// 免责声明选框
                    if (re_ysxy.getVisibility() == View.VISIBLE) {//有隐私协议
                        if (cb_ysxy.isChecked() && cb_mzsm.isChecked()) {
                            btn_confirm.setEnabled(true);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_blue));
                        } else {
                            btn_confirm.setEnabled(false);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_gray));
                        }
                    } else {
                        if (cb_mzsm.isChecked()) {
                            btn_confirm.setEnabled(true);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_blue));
                        } else {
                            btn_confirm.setEnabled(false);
                            btn_confirm.setBackgroundColor(getResources().getColor(R.color.ql_yinsi_gray));
                        }
                    }
                }
            }
        });
    }

    /**
     * 打开隐私协议页面展示
     */
    private void openPrivacyPage() {
        // Acts only for QS id 61 and does nothing for other ids; YinsilActivity receives the page
        // address, isUrlAddress true and a title.
        if (app.getQSIDFromMIniFile() == 61) {

            Intent intent = new Intent(QLMainActivityNew.this, YinsilActivity.class);
            intent.putExtra("addressUrl", "https://www.broker.example/ysxy.html");
            intent.putExtra("isUrlAddress", true);
            intent.putExtra("title", "隐私协议");
            startActivity(intent);
        }
    }

    /**
     * 提示不同意隐私协议的后果，确认后退出程序
     */
    public void setupStatusBar() {
        try {
            // Explains the result of declining; OK stores false and ends the process, while cancel
            // only closes this dialog and leaves the consent dialog showing.
            final DialogUtils dialog = new DialogUtils(this, "根据《中华人民共和国网络安全法》相关规定，示例券商建议您同意签署《示例期权应用隐私协议》。如您不同意，可选择示例期权应用PC版、营业部现场交易等方式继续使用示例券商相关服务。", "", null, true);
            dialog.show();
            dialog.setBtnYesTitle("我知道了");
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    app.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                    dialog.dismiss();
                    System.exit(0);
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // Any exception while building or showing the dialog is logged and not rethrown.
            Logger.error("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * Type "0" loads the asset YinSiXieYi.txt and "1" loads "disclaimer"; any other value still
     * shows the dialog, with no content set.
     */
    private void showPolicyDetail(String type) {
        View detailview = LayoutInflater.from(this).inflate(R.layout.dialog_yinsi_mianze_deteail, null, false);
        TextView tv_content = detailview.findViewById(R.id.tv_content);
        TextView tv_confirm = detailview.findViewById(R.id.tv_confirm);
        if (!TextUtils.isEmpty(type) && "0".equals(type)) {
            String contentFromAssetsFile = AssetFileUtils.readAssetAsString(this, "YinSiXieYi.txt");
            tv_content.setText(contentFromAssetsFile);
        } else if (!TextUtils.isEmpty(type) && "1".equals(type)) {
            String contentFromAssetsFile = AssetFileUtils.readAssetAsString(this, "disclaimer");
            tv_content.setText(contentFromAssetsFile);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_translucent);
        builder.setCancelable(false);
        AlertDialog alertdialog = builder.create();
        alertdialog.setView(detailview, 0, 0, 0, 0);
        alertdialog.show();
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
            }
        });
    }

    @Override
    public void initPresenters() {
        // The presenter is given this activity's Lifecycle and the activity itself as the view.
        presenter = new QlMainPresenter(getLifecycle(), this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        //注册EventBus
        initAppFields();

        // Only the saved position is read here; initViews selects it after the tabs and fragments
        // exist.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("position");
            Logger.debug(TAG, "savedInstanceState index:" + currentIndex);
        }

    }

    @Override
    public void initViews() {

        // The consent dialog does not block code flow, so the tabs and announcement dialogs below
        // are built while it is on screen.
        showPrivacyDialog();
        Logger.info(TAG, "----initData----");
        ColorStateList rbTextColor = getBaseContext().getResources().getColorStateList(R.color.btmbar_text_selector);

        // Each entry "menuN" is a comma-separated string: field 1 is the label and field 2 indexes
        // ResIds.tabIconIds. Empty entries are skipped but still use up their index, so later tabs
        // keep ids that line up with fragmentList.
        menuCount = iniFile.getInt("main", "num", 0);
        int have = iniFile.getInt("HaveStock", "isHave", 0);
        if (have == 1) haveStock = true;
        for (int i = 0; i < menuCount; ++i) {
            String menu = "menu" + (i + 1);
            String sMenu = iniFile.getString("main", menu, "");
            if (sMenu.length() <= 0)
                continue;
            String name = QuoteUtils.getField(sMenu, 1, ',');
            // The icon value must be a valid index into ResIds.tabIconIds, or the lookup below
            // throws.
            int icon = QuoteUtils.getIntField(sMenu, 2, ',');
            if (name.equals("交易")) {
                // If several entries carry this label, the last one sets tradeId.
                tradeId = i;
            }
            RadioButton rb = new RadioButton(this);
            // The id is the loop index, which the listener uses directly as the fragmentList
            // index; for example, menu1..menu5 all filled give ids 0..4 over five fragments.
            rb.setId(i);
            rb.setButtonDrawable(android.R.color.transparent);
            DrawableUtils.setCompoundDrawables(appContext, rb, 0, ResIds.tabIconIds[icon], 0, 0);
            rb.setCompoundDrawablePadding(10);
            rb.setGravity(Gravity.CENTER);
            rb.setText(name);
            rb.setTextColor(rbTextColor);
            rb.setBackgroundResource(R.drawable.btmbar_bg_selector);
            rb.setPadding(0, 10, 0, 10);
            // WRAP_CONTENT width with weight 1.0 spreads the buttons evenly across the bar.
            rlBtmBar.addView(rb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Order matters: fragments first, then the listener, then selection, because checking a
        // button fires the listener, which reads fragmentList.
        initFragments();
        rlBtmBar.setOnCheckedChangeListener(onCheckedChangeListener);
        setSelectedTab(savedPosition);

        // 显示公告
        if (!TextUtils.isEmpty(app.notificationMsg)) {
            showNotificationDialog(AppNameUtils.getAppName(app.mConfigInfo.getQsId()) + "公告", app.notificationMsg);
        }
        if (!TextUtils.isEmpty(app.fieldPMDTxt)) {
            showNotificationDialog(AppNameUtils.getAppName(app.mConfigInfo.getQsId()) + "公告", app.fieldPMDTxt);
        }
        initExtras2();

    }

    /**
     * A non-cancelable dialog; OK clears the app field whose text equals the message, so the same
     * announcement is not shown again on a later initViews.
     */
    private void showNotificationDialog(String title, String message) {
        try {
            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_notification, null, false);
            TextView tv_toast_title = inflate.findViewById(R.id.tv_toast_title);
            TextView tv_toast_message = inflate.findViewById(R.id.tv_toast_message);
            Button btn_toast_ok = inflate.findViewById(R.id.btn_toast_ok);
            // An empty title or message keeps whatever text the layout defines.
            if (!TextUtils.isEmpty(title)) {
                tv_toast_title.setText(title);
            }
            if (!TextUtils.isEmpty(message)) {
                tv_toast_message.setText(message);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_translucent);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(inflate, 0, 0, 0, 0);
            dialog.show();
            btn_toast_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fieldPMDTxt is compared first, so if both fields hold the same text, only
                    // fieldPMDTxt is cleared.
                    if (message.equals(app.fieldPMDTxt)) {
                        app.fieldPMDTxt = "";
                    } else if (message.equals(app.notificationMsg)) {
                        app.notificationMsg = "";
                    }
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // A failure while building the dialog is only printed, and no dialog appears.
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "----onConfigurationChanged----");
    }

    /**
     * Checks the child at position index; an index outside the children (such as -1) gives null
     * and nothing happens. Checking a button fires the listener with that button's id.
     */
    public void setSelectedTab(int index) {
        if (rlBtmBar == null)
            return;
        View v = rlBtmBar.getChildAt(index);
        if (v instanceof RadioButton) {
            ((RadioButton) v).setChecked(true);
        }
    }

    /**
     * Central tab switch: the login gates may return early, otherwise the current fragment is
     * hidden and the chosen one is shown. Re-selecting the current id does nothing.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            Logger.info(TAG, "onCheckedChanged--->checkedId:" + checkedId + ",交易入口tradeId====>" + tradeId);
            // With stock enabled, a logged-out user in selectedTab 0 is sent to QQ login (request
            // code 1) and the fragment does not switch; the result comes back in onActivityResult.
            if (haveStock) {
                if (checkedId == tradeId && !app.isTradeLogin) {
                    // If the trade fragment's selectedTab is not 0, control falls through and the
                    // tab switches normally even without a trade login.
                    if (tradeFragment != null && tradeFragment.selectedTab == 0) {
                        Intent intent = new Intent(QLMainActivityNew.this, LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 9);
                        startActivityForResult(intent, 1);
                        return;
                    }
                }
            } else {
                // Without stock, LoginWay is recomputed from the login flags each time the trade
                // tab is chosen, overwriting any value set before the call, such as by onEvent.
                if (checkedId == tradeId) {
                    Logger.info(TAG, "LoginWay:" + app.LoginWay);
                    // Stock login takes priority when both flags are set: LoginWay 2 with
                    // selectedTab 1, otherwise 1 with 0.
                    if (app.isTradeLogin || app.isGpLogin) {
                        if (app.isGpLogin) {
                            app.LoginWay = 2;
                            tradeFragment.selectedTab = 1;
                        } else if (app.isTradeLogin) {
                            app.LoginWay = 1;
                            tradeFragment.selectedTab = 0;
                        }
                    } else {
                        app.LoginWay = 0;
                    }
                }
                // With no login flag, LoginWay is 0, so the login screen opens with plain
                // startActivity (no result expected) and the fragment is not switched.
                if (checkedId == tradeId && app.LoginWay == 0) {
                    startActivity(new Intent(QLMainActivityNew.this, QLLoginForAllActivity.class));
                    return;
                }
            }
            // 切换fragment
            if (currentIndex != checkedId) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // On the first switch currentIndex is -1 and no hide is added.
                if (currentIndex != -1) {
                    transaction.hide(fragmentList.get(currentIndex));
                }
                // Each fragment is added once under the tag "tab"+id and afterwards only hidden
                // and shown, so its state survives tab changes.
                if (!fragmentList.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_content, fragmentList.get(checkedId), "tab" + checkedId);
                }
                // commitAllowingStateLoss lets this run after onSaveInstanceState, such as from
                // onActivityResult or onResume, without throwing IllegalStateException.
                transaction.show(fragmentList.get(checkedId)).commitAllowingStateLoss();
                currentIndex = checkedId;
            }
        }
    };


    /**
     * Builds five tabs in either mode: configMode 61 gives Zx, QQBD, Policy, Trade, More; any
     * other mode gives Sy, Zx, QQBD, Trade, Setting. Trade sits at index 3 in both.
     */
    private void initFragments() {

        SyFragment syFragment = new SyFragment();
        ZxFragment zxFragment = new ZxFragment().getFragment(false);

        QQBDFragment qqbdFragment = new QQBDFragment();   //期权标的
        PolicySelectFragment policySelectFragment = new PolicySelectFragment();
        MoreFragment moreFragment = new MoreFragment();

        Bundle bundle = new Bundle();
        // The settings fragment is created with isshowback false.
        bundle.putBoolean("isshowback", false);
        SettingFragment settingFragment = SettingFragment.newInstance(bundle);
        if (configMode == 61) {
            fragmentList.add(zxFragment);  //自选
            fragmentList.add(qqbdFragment);  //期权标的
            fragmentList.add(policySelectFragment);  //策略
            tradeFragment = new TradeFragment();
            fragmentList.add(tradeFragment);
            fragmentList.add(moreFragment);  //更多
        } else {
            fragmentList.add(syFragment);  //首页
            fragmentList.add(zxFragment);  //自选
            fragmentList.add(qqbdFragment);  //期权标的
            tradeFragment = new TradeFragment();
            fragmentList.add(tradeFragment);   //交易入口
            fragmentList.add(settingFragment);  //设置
        }
        // Fragments restored by the framework from saved state are dropped so that only the new
        // instances in fragmentList are shown.
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        // The tags checked here, "tab0" to "tab4", are the ones the listener uses when adding
        // fragments.
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment old = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (old != null) {
                restored.remove(old);
            }
        }
        restored.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        // After a successful result the trade tab is tried again; for example, with stock and
        // app.isTradeLogin now true, the gate passes and the trade fragment is shown.
        if (resultCode == RESULT_OK) {
            int id = tradeId;
            onCheckedChangeListener.onCheckedChanged(rlBtmBar, id);
        } else if (resultCode == RESULT_CANCELED) {
            setSelectedTab(currentIndex);
            // The listener is driven with currentIndex, so the shown fragment matches the bar.
            int id = currentIndex;
            onCheckedChangeListener.onCheckedChanged(rlBtmBar, id);
        }
        // The result is also forwarded to the current fragment; any exception here, such as
        // currentIndex still being -1, is ignored.
        try {
            BaseFragment f = fragmentList.get(currentIndex);
            f.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // In SDK mode back just finishes. Otherwise a second press within 2000 ms finishes and
        // ends the process; for example, presses at t and t+1500 exit, but t+2500 only shows the
        // toast again.
        if (app.getIsOpenSdk()) {
            finish();
        } else {
            if ((System.currentTimeMillis() - lastBackTime > 2000)) {
                showToast("再按一次退出程序");
                lastBackTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown tab id, which may be -1 if nothing was shown yet; selecting -1 later is
        // a no-op.
        outState.putInt("position", currentIndex);
        // Makes sure EventBus is registered; when it already is, the call does nothing.
        initAppFields();
    }

    /**
     * 接收事件
     *
     * @param intPair 事件实体
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntPair intPair) {
        // The first value sets LoginWay (0, 1 or 2) and the second is the tab id; any other first
        // value only checks the tab and does not drive the listener.
        int result = intPair.getFirst();
        setSelectedTab(intPair.getSecond());
        switch (result) {
            case 0:
                app.LoginWay = 0;
                onCheckedChangeListener.onCheckedChanged(rlBtmBar, intPair.getSecond());
                break;
            case 1:
                app.LoginWay = 1;
                onCheckedChangeListener.onCheckedChanged(rlBtmBar, intPair.getSecond());
                break;
            case 2:
                app.LoginWay = 2;
                onCheckedChangeListener.onCheckedChanged(rlBtmBar, intPair.getSecond());
                break;
        }
        Logger.info(TAG, "LoginWay:" + app.LoginWay);
    }


    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_main;
    }

    /**
     * 注册EventBus
     */
    public void initAppFields() {
        // EventBus throws when the same subscriber registers twice, so this check turns repeated
        // calls into no-ops.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 注销EventBus
     */
    public void initScreenSize() {
        // Unregisters only when registered, so a second call does nothing.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initExtras2() {
    }

}
