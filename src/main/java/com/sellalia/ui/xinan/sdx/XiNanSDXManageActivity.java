/*
 * Shows a menu whose entries are read from the trade configuration, and routes each tap by
 * matching its title against the first three entries. The first two entries open risk-check
 * screens directly. The third shows a loading indicator and queries the account; SignResultHandler
 * receives the reply on the shared trade connection. If the queried status is not 0, the agreement
 * text from the reply is saved into the shared account info, and XiNanAgreementSignActivity is
 * started for request 100 with the extras built at tap time. A RESULT_OK from that screen closes
 * this one as well.
 */
package com.sellalia.ui.xinan.sdx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

/**
 * All setup happens in onCreate; the BaseActivity hooks below are left empty.
 */
public class XiNanSDXManageActivity extends BaseActivity
{

    RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Copied from the from_where extra in onCreate and passed on in every tap's extras.
     */
    private int fromWhere;
    private Intent jumpIntent;
    /**
     * Built anew on each tap and kept so that handleSignStatus, which runs later on the query
     * reply, can add to it; from_where is overwritten there with the value from the reply.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rise_check);
        View backButton = findViewById(R.id.tv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Declared final because the click listener compares each tapped title against it.
        final String items[] = loadMenuItems();
        ManageAdapter adapter = new ManageAdapter(this, items, new ManageItemClickListener() {
            @Override
            public void onItemClick(String title) {
                extras = new Bundle();
                extras.putInt("from_where",XiNanSDXManageActivity.this.fromWhere);
                extras.putString("title_name",title);
                // Matching is by title text, so if two configured entries share a title, the
                // earlier branch wins.
                if(title.equals(items[0]))
                {
                    try
                    {
                        Intent intent = new Intent(XiNanSDXManageActivity.this, RiskCheckActivity.class);
                        intent.putExtras(extras);
                        XiNanSDXManageActivity.this.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                    }
                }
                else if(title.equals(items[1]))
                {
                    try
                    {
                        Intent intent = new Intent(XiNanSDXManageActivity.this,XinNanRiskCheckSearchActivity.class);
                        intent.putExtras(extras);
                        XiNanSDXManageActivity.this.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(title.equals(items[2]))
                {
                    // SignResultHandler hides this indicator once any reply message arrives.
                    showLoading("正在跳转界面....");
                    querySignStatus();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        titleView = (TextView) findViewById(R.id.tv_title);
        Intent intent = getIntent();
        if(intent!=null)
        {
            Bundle bundle = intent.getExtras();
            // Reading this after the adapter is set up works because fromWhere is only used later,
            // when an item is tapped.
            fromWhere = bundle.getInt("from_where");
            String title = bundle.getString("title_name");
            titleView.setText(title);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    protected void initView()
    {

    }

    @Override
    protected void initLayout()
    {

    }

    @Override
    protected void initLogic()
    {

    }

    @Override
    protected void initListeners()
    {

    }

    @Override
    public void processMessage(Message msg)
    {

    }

    /**
     * 描述:签约查询结果处理
     */
    private class SignResultHandler extends Handler {
        public SignResultHandler() {
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100: {
                    switch (msg.arg1) {
                        case 248: {
                            RecordTable recordTable = (RecordTable) msg.obj;
                            handleSignStatus(recordTable);  // 处理签约状态
                        }
                        break;
                    }
                }
                break;
                default:
                    break;
            }
            dismissLoading();
        }

    }

    /**
     * 处理签约查询结果
     * @param  recordTable 返回的数据
     */
    private void handleSignStatus(RecordTable recordTable) {
        // Column 23 of the reply holds the status; 0 ends with a notice dialog and no navigation.
        int status = recordTable.getInt(23);
        if (status == 0) {
            String succ_reason_des = "已经签约成功,不需要重复签约";
            new DialogUtils(XiNanSDXManageActivity.this, "提示", succ_reason_des,null, true).show();
        } else {
            try {
                String str = recordTable.getString(29);//用户协议
                String fromwhere_str = recordTable.getString(27); //来自哪里
                // This text must be stored before the agreement screen starts, because that screen
                // reads it in initView.
                QlMobileApp.getInstance().qqAccountInfo.basicInfo.agreementText = str;
                jumpIntent = new Intent(this, XiNanAgreementSignActivity.class);
                // new Integer throws NumberFormatException for a non-numeric column 27; the catch
                // then skips navigation and the user stays on the menu. extras is non-null here
                // because the tap that started the query set it.
                extras.putInt("from_where",new Integer(fromwhere_str));
                jumpIntent.putExtras(extras);
                // Request code 100 is the value onActivityResult checks.
                startActivityForResult(jumpIntent, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 描述:读取适当性管理菜单项
     */
    private String[] loadMenuItems() {
        IniFile qsIni = QlMobileApp.getInstance().getTradeCfg();
        // The count comes from key cn and defaults to 0, which gives an empty menu. Entries are
        // keys c1 to cN, and a missing key yields "" for getField.
        int count = qsIni.getInt("menu_适当性管理", "cn", 0);
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            String val = qsIni.getString("menu_适当性管理", "c" + (i + 1), "");
            items[i] = QuoteUtils.getField(val, 1, ',');// 获取列表数据
        }
        return items;
    }

    /**
     * 描述:请求签约查询
     */
    private void querySignStatus() {
        String accountCode = QlMobileApp.getInstance().qqAccountInfo.basicInfo.accountId;//资金账号
        String password = QlMobileApp.getInstance().qqAccountInfo.basicInfo.tradePassword;
        // A new handler replaces the connection's current one; XiNanAgreementSignActivity later
        // sets its own handler before it sends anything.
        QlMobileApp.getInstance().mTradeqqNet.setHandler(new SignResultHandler());
        TradeRequests.queryAccount(app.mTradeqqNet, accountCode, password);
    }


    private interface ManageItemClickListener {
        void onItemClick(String title);
    }

    /**
     * Binds each configured title to a row; the click listener is handed to every holder so that a
     * tap reports that row's bound title.
     */
    private static class ManageAdapter extends RecyclerView.Adapter
    {
        private Activity activity;
        private String[] items;
        public ManageItemClickListener itemListener;

        private  ManageAdapter(Activity activity, String[] items, ManageItemClickListener listener)
        {
            this.activity = activity;
            this.items = items;
            this.itemListener = listener;
        }
        static class ManageItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {

            private TextView nameView;
            private ManageItemClickListener listener;
            private String itemName;

            public ManageItemHolder(View view, ManageItemClickListener listener)
            {
                super(view);
                this.listener = listener;
                view.setOnClickListener(this);
                nameView = (TextView) view.findViewById(R.id.tv_manage_item_name);
            }
            public void bindName(String name)
            {
                // The name is replaced on every bind, so a recycled holder reports the title of
                // the row it now shows.
                itemName = name;    // 赋值
                nameView.setText(itemName);
            }

            @Override
            public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.onItemClick(itemName);
                }
            }
        }

        public ManageItemHolder createItemHolder(ViewGroup parent, int viewType)
        {
            // Passing attachToRoot as false leaves attaching the row to RecyclerView.
            return new ManageItemHolder(activity.getLayoutInflater().inflate(R.layout.xinnan_ql_activity_manage_item, parent,false), itemListener);
        }

        public void bindItemHolder(ManageItemHolder holder, int position)
        {
            holder.bindName(items[position]);
        }

        @Override
        public int getItemCount()
        {
            return items.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItemHolder((ManageItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItemHolder(parent, viewType);
        }


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 101 from the agreement screen's back or cancel leaves this menu open.
        if (100 == requestCode){
            if (RESULT_OK == resultCode){
                finish();
            }
        }
    }


}
