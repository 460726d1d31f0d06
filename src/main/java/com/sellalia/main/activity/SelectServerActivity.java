/*
 * Lets the user pick, for each of three server groups (quotes, option trading and stock trading),
 * either automatic connection or one saved address, and then reconnects that group at once. The
 * address lists and the current choice for each group live in the app's SpUtils store under
 * "addr_*" and "select_addr_*" keys. initLogic turns each stored choice into display text through
 * matchAddress. showAddressDialog writes the new choice back and drives ConnectionManager clients
 * 2, 4 and 5. A quote reconnection also logs in again through loginHq, and message -100 resets the
 * quote choice to automatic.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OrderSettingBean;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.protocol.PacketChannelHandler;
import com.sellalia.common.net.frame.gp.GpNetHandler;
import com.sellalia.common.net.packet.handler.TradeMessageFilter;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectServerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SelectServerActivity.class.getSimpleName();

    /**
     * Entries of the group whose dialog was last opened; the dialog callback reads it to turn a
     * picked row back into a full stored entry, so it must not change while the dialog is up.
     */
    List<String> addressList = new ArrayList<>();
    /**
     * Label for the automatic choice; it is row 0 of every dialog and is stored as the selection
     * itself when picked.
     */
    private String defaultAddress = "自动连接最快站点";
    private TextView title;
    private TextView backButton;
    private TextView hqAddress;
    private TextView qqAddress;
    private TextView gpAddress;
    private LinearLayout gpLayout;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_select_server);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        title.setText("连接服务器选择");
        hqAddress = (TextView) findViewById(R.id.tv_hq_address);
        qqAddress = (TextView) findViewById(R.id.tv_qq_address);
        gpAddress = (TextView) findViewById(R.id.tv_gp_address);
        backButton = (TextView) findViewById(R.id.tv_back);
        gpLayout = (LinearLayout) findViewById(R.id.ll_select_gp);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        hqAddress.setOnClickListener(this);
        qqAddress.setOnClickListener(this);
        gpAddress.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // Creates the preference store if the app has none yet, because every step below reads
        // through it.
        if (app.spUtils == null) {
            app.spUtils = SpUtils.getInstance(SelectServerActivity.this);
        }

        // An ini flag HaveStock/isHave of 1 hides the stock-trading row; its address text is still
        // filled in below.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1) {
            gpLayout.setVisibility(View.GONE);
        }

        String selectStr = matchAddress(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
        qqAddress.setText(selectStr);              //设置期权终端地址
        selectStr = matchAddress(app.spUtils.getList("addr_hq"), app.spUtils.getString("select_addr_hq"));
        hqAddress.setText(selectStr);             //设置行情服务器地址
        selectStr = matchAddress(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        gpAddress.setText(selectStr);
    }

    /**
     * Returns the label shown for a stored selection. The automatic label is returned when select
     * is empty or no list entry contains it. Otherwise the result is the field that
     * QuoteUtils.getField takes at position 2 of the '|' separated selection. For example, a
     * stored selection equal to one full list entry yields that entry's field 2, the same text the
     * dialog shows for it.
     */
    private String matchAddress(List<String> addressList, String select) {
        String dataStr = defaultAddress;
        if (!TextUtils.isEmpty(select)) {
            for (String address : addressList) {
                // Matching is by substring, so a select that is part of a longer entry also counts
                // as found.
                if (address.contains(select)) {
                    dataStr = select;
                    break;
                }
            }
        }

        // The automatic label has no '|' fields, so only a real address is cut down.
        if(!TextUtils.equals(dataStr,defaultAddress)){
            dataStr = QuoteUtils.getField(dataStr, 2, '|');
        }

        return dataStr;

    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            // Resets the quote group to automatic: the label, the stored choice and the quote
            // network, which is rebuilt from the whole address list.
            case -100:
                hqAddress.setText(defaultAddress);
                app.spUtils.putString("select_addr_hq", defaultAddress);
                app.initHqNet(app.spUtils.getList("addr_hq"));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_back) {
            finish();
        } else {
            showAddressDialog(view);
        }
    }

    private void showAddressDialog(View v) {
        final int viewId = v.getId();
        // Cleared first so that rows from a previously opened group do not stay behind.
        addressList.clear();
        List<String> listHq= null;
        if(viewId ==R.id.tv_hq_address){
            listHq= app.spUtils.getList("addr_hq");
        }else if(viewId ==R.id.tv_qq_address){
            listHq= app.spUtils.getList("addr_trade_qq");
        }else if(viewId ==R.id.tv_gp_address){
            listHq= app.spUtils.getList("addr_trade_gp");
        }
        addressList.addAll(listHq);
        // One extra slot because row 0 is the automatic label; row i+1 shows field 2 of entry i.
        // With two stored entries the array has three rows, and picking row 2 maps back to
        // addressList.get(1).
        String[] addressStrArr = new String[addressList.size()+1];
        addressStrArr[0]=defaultAddress;
        for (int i=0;i<addressList.size();i++) {
            addressStrArr[i+1] = QuoteUtils.getField(addressList.get(i), 2, '|');
        }

        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(SelectServerActivity.this);
        choiceDialog.setItemsSimple(addressStrArr, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String msg, int which) {
                if (viewId == R.id.tv_hq_address) {
                    hqAddress.setText(msg);
                    // Stores the label for row 0 and the full entry otherwise, which is the form
                    // matchAddress and the reconnect below read back.
                    app.spUtils.putString("select_addr_hq",which==0?msg:addressList.get(which-1));
                    app.initHqNet(app.spUtils.getList("addr_hq"));
                    // Uses the client registered as 2, and falls back to the quote client from
                    // getHqClient when none exists.
                    PacketChannelHandler packetChannelHandler = (PacketChannelHandler) ConnectionManager.getInstance().getClient(2);                if (null == packetChannelHandler) {
                        packetChannelHandler = ConnectionManager.getInstance().getHqClient();
                    }
                    String ipAddress = packetChannelHandler.getAddress();
                    // Skips the reconnect and login when the current connection's address is
                    // inside the new selection and client 2 is still connected. An empty address
                    // means nothing is connected yet, so the code falls through.
                    if(!TextUtils.isEmpty(ipAddress)){
                        //如果当前连接的ip存在，则判断与新选择的ip是否一致，如果一致则不需要
                        final String hqAddress = app.spUtils.getString("select_addr_hq");
                        if(hqAddress.contains(ipAddress) && ConnectionManager.getInstance().isConnected(2)){
                            return;
                        }
                    }
                    // Closes the old client first so its session is not left running alongside the
                    // new connection on client 2.
                    ConnectionManager.getInstance().closeClient(2);
                    List<String> list = new ArrayList<>();
                    // The automatic choice hands over every stored quote address; a single choice
                    // hands over only that one entry.
                    if (which == 0) {
                        list.addAll(app.spUtils.getList("addr_hq"));
                    } else {
                        list.add(app.spUtils.getString("select_addr_hq"));
                    }
                    packetChannelHandler.connectAddresses(list);
                    // A fresh quote connection needs a new login; loginHq does nothing if no
                    // password is stored.
                    loginHq();


                } else if (viewId == R.id.tv_qq_address) {
                    qqAddress.setText(msg);
                    app.spUtils.putString("select_addr_trade_qq",which==0?msg:addressList.get(which-1));
                    app.initQqTradeNet(app.spUtils.getList("addr_trade_qq"));
                    TradeMessageFilter qqClientHandler = (TradeMessageFilter) ConnectionManager.getInstance().getProtocolClient(4);
                    // The address list is built before the client lookup because connectQq needs
                    // it to create a client when none is registered as 4.
                    List<String> list = new ArrayList<>();
                    if (which == 0) {
                        list.addAll(app.spUtils.getList("addr_trade_qq"));
                    } else {
                        list.add(app.spUtils.getString("select_addr_trade_qq"));
                    }
                    if (null == qqClientHandler) {
                        qqClientHandler = (TradeMessageFilter) ConnectionManager.getInstance().connectQq(list);
                    }
                    String ipAddress = qqClientHandler.getAddress();
                    if(!TextUtils.isEmpty(ipAddress)){
                        //如果当前连接的ip存在，则判断与新选择的ip是否一致，如果一致则不需要
                        final String avtSelectQQAddr = app.spUtils.getString("select_addr_trade_qq");
                        // Same early return as for quotes, here for client 4; option trading sends
                        // no login here.
                        if(avtSelectQQAddr.contains(ipAddress) && ConnectionManager.getInstance().isConnected(4)){
                            return;
                        }
                    }
                    ConnectionManager.getInstance().closeClient(4);
                    qqClientHandler.connectAddresses(list);
                } else if (viewId == R.id.tv_gp_address) {
                    gpAddress.setText(msg);
                    app.spUtils.putString("select_addr_trade_gp",which==0?msg:addressList.get(which-1));
                    app.initGpTradeNet(app.spUtils.getList("addr_trade_gp"));
                    GpNetHandler gpClientHandler = (GpNetHandler) ConnectionManager.getInstance().getProtocolClient(5);
                    List<String> list = new ArrayList<>();
                    if (which == 0) {
                        list.addAll(app.spUtils.getList("addr_trade_gp"));
                    } else {
                        list.add(app.spUtils.getString("select_addr_trade_gp"));
                    }
                    // As for options, a missing client 5 is created with the address list through
                    // connectGp.
                    if (null == gpClientHandler) {
                        gpClientHandler = (GpNetHandler) ConnectionManager.getInstance().connectGp(list);
                    }
                    String ipAddress = gpClientHandler.getAddress();

                    if(!TextUtils.isEmpty(ipAddress)){
                        //如果当前连接的ip存在，则判断与新选择的ip是否一致，如果一致则不需要
                        final String gptAddress = app.spUtils.getString("select_addr_trade_gp");
                        if(gptAddress.contains(ipAddress) && ConnectionManager.getInstance().isConnected(5)){
                            return;
                        }
                    }

                    // Closes client 5 and reconnects it with the chosen list.
                    ConnectionManager.getInstance().closeClient(5);
                    gpClientHandler.connectAddresses(list);
                }
            }
        });
        choiceDialog.show();
    }

    /**
     * Sends a quote-server login over app.mHqNet using the password stored under "sjtxz"; with no
     * stored password it returns without sending. Replies go to this activity's handler, which is
     * set just before sending.
     */
    private void loginHq() {
        OrderSettingBean bean = new OrderSettingBean();
        bean.password = app.spUtils.getString("sjtxz");
        if(TextUtils.isEmpty(bean.password)){
            return;
        }

        app.mHqNet.setHandler(handler);
        // The flag comes from the ini section "login", key "qsdm", and is 0 when absent.
        bean.flag = iniConfig.getInt("login", "qsdm", 0);
        bean.code = "V5.2.0.217(20191223-1)";
        QuoteRequests.sendHqLogin(app.mHqNet, bean);
    }


}
