/*
 * Lets the user choose between two entrust button styles stored as the boolean "entrust_btn_style"
 * in app.spUtils, which defaults to true. True marks the second option and false the first. Both
 * selections, the back view and the system back key all set result code 222 and finish, so the
 * caller gets the same code however the screen closes.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;

public class EntrustBtnStyleActivity extends BaseActivity {

    private TextView titleView;
    private ImageView selectedIcon, selectedIcon2;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_entrustbtn_style);
    }

    @Override
    protected void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        selectedIcon = (ImageView) findViewById(R.id.iv_selected);
        selectedIcon2 = (ImageView) findViewById(R.id.iv_selected2);

        // The two checkmarks mirror the stored flag. INVISIBLE hides a mark while keeping its
        // layout space.
        if (app.spUtils.getBoolean("entrust_btn_style", true)){
            selectedIcon.setVisibility(View.INVISIBLE);
            selectedIcon2.setVisibility(View.VISIBLE);
        }else {
            selectedIcon.setVisibility(View.VISIBLE);
            selectedIcon2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initLogic() {
        titleView.setText("委托风格");
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(222);
                finish();
            }
        });
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. It stores false, meaning the first
     * style.
     */
    public void SelectStyle(View view) {
        selectedIcon.setVisibility(View.VISIBLE);
        selectedIcon2.setVisibility(View.INVISIBLE);
        app.spUtils.putBoolean("entrust_btn_style", false);
        setResult(222);
        finish();
    }

    /**
     * Stores true, meaning the second style, which is also the default when nothing is saved.
     */
    public void SelectStyle2(View view) {
        selectedIcon.setVisibility(View.INVISIBLE);
        selectedIcon2.setVisibility(View.VISIBLE);
        app.spUtils.putBoolean("entrust_btn_style", true);
        setResult(222);
        finish();
    }

    /**
     * Replaces the default back behaviour so the system back key also returns 222.
     */
    @Override
    public void onBackPressed() {
        setResult(222);
        finish();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    public void processMessage(Message msg) {

    }


}
