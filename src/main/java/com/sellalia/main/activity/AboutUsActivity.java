/*
 * Shows an about screen built at runtime as one TextView per line: app name, internal version and
 * company, plus two service lines when the login qsdm value is 64. Tapping the version line six
 * times within 100 seconds opens a key prompt. A matching key leads to a dialog that takes an IP
 * and a port, stores them as the only options and stock trade addresses, and restarts both trade
 * connections; any other non-empty key shows a thank-you note.
 */
package com.sellalia.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * description:关于我们页面
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView, backView;
    private LinearLayout contentLayout;
    private int textColor;
    /**
     * Start of the current tap window in milliseconds; 0 means no window is open.
     */
    private long firstClickTime = 0L;
    /**
     * Taps counted inside the window; it is reset together with firstClickTime after the prompt
     * opens.
     */
    private long clickCount = 0L;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_about_us);
    }

    @Override
    protected void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        titleView.setText("关于我们");
        // The colour is taken from the skin manager once and applied to every generated row.
        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);

        // qsdm is 0 when the login section lacks it, which leaves out the extra service lines.
        int qsdm = iniConfig.getInt("login", "qsdm", 0);
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.ql_about_name));
        items.add("内部版本号:V5.2.0.217(20191223-1)");
        items.add(getString(R.string.ql_company));
        if (qsdm == 64) {
            items.add("服务热线：95000");
            items.add("示例证券公司官网：wap.broker.example");
        }

        for (String item : items) {
            TextView textView = new TextView(this);
            textView.setText(item);
            textView.setTextSize(16);
            textView.setTextColor(textColor);
            textView.setPadding(20, 20, 0, 0);
            contentLayout.addView(textView);
            // Only the version row gets the tap listener, found by comparing its exact text.
            if (item.equals("内部版本号:V5.2.0.217(20191223-1)")) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Date date = new Date();
                        // The first tap opens the window, and a tap 100000 ms (100 s) or more
                        // after it is not counted. Example: six taps within 30 s bring clickCount
                        // to 6 and open the prompt, then both fields return to 0 so another six
                        // taps can open it again.
                        if (firstClickTime == 0L) {
                            firstClickTime = date.getTime();
                        }
                        if ((date.getTime() - firstClickTime) < 100000L) {
                            clickCount++;
                            if (clickCount >= 6) {
                                showKeyPrompt();
                                firstClickTime = 0L;
                                clickCount = 0L;
                            }
                        }
                    }
                });
            }
        }
    }

    private void showKeyPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
        View view = getLayoutInflater().inflate(R.layout.ql_activity_debug_first_view, null);
        final EditText nameTxt = (EditText) view.findViewById(R.id.txt_debug_tip_name);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ql_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameTxt.getText().toString();
                String keyName = getString(R.string.txt_debug_secret_key);
                // An empty entry does nothing beyond the button's default dismissal of the dialog;
                // the key is compared exactly, with no trimming.
                if (!TextUtils.isEmpty(name)) {
                    if (name.equals(keyName)) {
                        showAddressDialog();
                    } else {
                        showThanks();
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showThanks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
        TextView txt = new TextView(this);
        txt.setPadding(30, 30, 30, 0);
        txt.setText(getString(R.string.txt_debug_thanks));
        txt.setTextColor(getResources().getColor(R.color.notice_black));
        txt.setGravity(Gravity.CENTER);
        builder.setView(txt);
        builder.setPositiveButton(getString(R.string.ql_ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button sits inside the custom view rather than being a dialog button, so the
        // dialog stays open until the input passes the checks and dismiss is called.
        View view = getLayoutInflater().inflate(R.layout.ql_activity_debug_secred_view, null);
        final EditText ipTxt = (EditText) view.findViewById(R.id.txt_debug_address);//ip地址框
        final EditText portTxt = (EditText) view.findViewById(R.id.txt_debug_port);//端口框
        Button ok = (Button) view.findViewById(R.id.btn_debug_ok);//确定按钮框
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ipAddress = ipTxt.getText().toString();
                String port = portTxt.getText().toString();
                // The IP must match Android's Patterns.IP_ADDRESS, and the port only has to be
                // non-empty; each failure shows a toast and moves focus to the field at fault.
                if (TextUtils.isEmpty(ipAddress) || !Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
                    Toast.makeText(AboutUsActivity.this, getString(R.string.txt_debug_ip_tip), Toast.LENGTH_SHORT).show();
                    ipTxt.requestFocus();
                } else {
                    if (TextUtils.isEmpty(port)) {
                        Toast.makeText(AboutUsActivity.this, getString(R.string.txt_debug_port_tip), Toast.LENGTH_SHORT).show();
                        portTxt.requestFocus();
                    } else {
                        try {
                            // The old lists are removed first so the stored value holds only the
                            // entered address.
                            app.spUtils.remove("addr_trade_qq");
                            app.spUtils.remove("addr_trade_gp");

                            List<String> debugAddresss = new ArrayList<>();
                            String debugAddress = ipAddress + ":" + port;
                            // Each entry has the form host:port|label; host H and port 99 become
                            // H:99 followed by | and a label repeating both.
                            debugAddresss.add(debugAddress + "|" + "您输入的IP:" + ipAddress + "Port:" + port);
                            app.spUtils.putList(debugAddresss, "addr_trade_qq");
                            app.spUtils.putList(debugAddresss, "addr_trade_gp");
                            // Both trade connections are rebuilt from the same one-entry list, so
                            // options and stock trading point at the same server.
                            app.initQqTradeNet(debugAddresss);
                            app.initGpTradeNet(debugAddresss);
                            Toast.makeText(AboutUsActivity.this, getString(R.string.txt_debug_trade_tip), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener, so any click here closes the
        // screen.
        finish();
    }

}
