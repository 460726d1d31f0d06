/*
 * Hosts a trade login inside a fragment container and lets the user switch between an options
 * login and a stock login from a popup under the title. initLogic shows the options login first
 * and builds the popup; a tap on the title toggles it, and a tap on an entry relabels the title
 * and swaps the fragment in the container. Leaving through the back arrow or the system back key
 * posts an IntPair on the default EventBus before finishing.
 */
package com.sellalia.login;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.futures.trade.fragment.QLFuturesLoginFragment;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 交易登录，可在期权与股票登录间切换
 */

public class QLLoginForAllActivity extends BaseActivity {

    private TextView titleView;
    private PopupWindow popupWindow = null;
    /**
     * Fragment now shown in fl_content; each switch removes it and puts the new one in its place.
     */
    private Fragment currentFragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same screenshot protection as the password-page rule in the app config.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_login_forall);
    }

    @Override protected void initView() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText("期权交易登录");
    }

    @Override protected void initLogic() {
        // The options login is the first choice shown, matching the title text set in initView.
        FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
        currentFragment = new QLLoginQQFragment();
        manager.replace(R.id.fl_content, currentFragment);
        manager.commit();
        initPopupWindow();
    }

    @Override protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {//返回键
                // The back arrow posts IntPair(0, 0), while the system back key posts IntPair(0).
                EventBus.getDefault().post(new IntPair(0, 0));
                finish();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A tap on the title opens the popup 20 pixels below it, or closes it when it is
                // already showing.
                if (popupWindow != null && !popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(titleView, 0, 20);
                } else if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Builds one white, centred text row per entry, with a 1 dp light-gray divider between rows
     * and none after the last. Example: two entries give row, divider, row.
     */
    private void initPopupWindow() {
        List<String> list = new ArrayList<>();
        list.add("期权交易登录");
        list.add("股票交易登录");
        // Closes any popup still on screen before the field is pointed at a new instance.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bg_popwindow);
        int i = 0;
        for (String mData : list) {
            TextView textView = new TextView(context);
            textView.setPadding(20, 20, 20, 20);
            textView.setGravity(Gravity.CENTER);
            textView.setText(mData);
            textView.setTextSize(20f);
            textView.setTextColor(getResources().getColor(android.R.color.white));
            textView.setBackgroundResource(R.color.bg_red);
            // Each row carries its own label, which the listener later matches to choose the
            // fragment.
            textView.setOnClickListener(new TypeItemClickListener(mData));
            layout.addView(textView);
            if (i < (list.size() - 1)) {
                LinearLayout line = new LinearLayout(context);
                // Width -1 is MATCH_PARENT, so the divider spans the popup minus its 10 px side
                // margins.
                LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(-1,
                        DensityUtils.dp2px(context, 1f));
                line_params.setMargins(10, 0, 10, 0);
                line.setLayoutParams(line_params);
                line.setBackgroundColor(Color.LTGRAY);
                layout.addView(line);
            }
            i++;
        }
        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Outside touches and focus let the popup close when the user taps elsewhere or presses
        // back; the transparent background drawable keeps that outside-touch handling working.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override protected void initLayout() {

    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public void processMessage(Message msg) {

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Sends the one-argument IntPair after the default back handling.
        EventBus.getDefault().post(new IntPair(0));
        finish();
    }

    /**
     * Swaps the login fragment to match the tapped popup label.
     */
    private class TypeItemClickListener implements View.OnClickListener {

        private String typeName;

        public TypeItemClickListener(String name) {
            typeName = name;
        }

        @Override public void onClick(View view) {
            titleView.setText(typeName);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
            // The new fragment is chosen by a keyword inside the label, not by its position; a
            // label with none of the keywords only removes the current fragment and leaves
            // currentFragment pointing at the removed one.
            manager.remove(currentFragment);
            if (typeName.contains("期权")) {
                currentFragment = new QLLoginQQFragment();
                manager.replace(R.id.fl_content, currentFragment);
            } else if (typeName.contains("股票")) {
                currentFragment = new QLLoginGpFragment();
                manager.replace(R.id.fl_content, currentFragment);
            } else if (typeName.contains("期货")) {
                currentFragment = new QLFuturesLoginFragment();
                manager.replace(R.id.fl_content, currentFragment);
            }
            manager.commit();
        }
    }
}
