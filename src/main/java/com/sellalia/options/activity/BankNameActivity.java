/*
 * Lets the user pick a bank from a list the caller supplies. The launching Intent's extras must
 * hold a serializable ArrayList of BankTransferBean under "Bank_Lst", and each bean's bankName
 * fills one row of a plain ArrayAdapter. Tapping a row returns that bankName as "Bank_Name" with
 * result code 0 and finishes. The back view finishes without setting a result.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankTransferBean;

import java.util.ArrayList;
import java.util.List;

public class BankNameActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ListView bankListView;
    ArrayAdapter<String> adapter;
    private static final String TAG = "BankNameActivity";
    Intent selectedIntent;



    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_beak_name);
    }

    @Override
    protected void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        bankListView = (ListView) findViewById(R.id.lst_bank_yh);
    }

    @Override
    protected void initLogic() {
        titleView.setText("选择银行");

        Bundle bundleRec = new Bundle();
        bundleRec = getIntent().getExtras();
        // Precondition: the extras and "Bank_Lst" must be present. The list is final because the
        // anonymous click listener below captures it.
        final ArrayList<BankTransferBean> bankLsts = (ArrayList<BankTransferBean>) bundleRec.getSerializable("Bank_Lst");
        List<String> bankNames = new ArrayList<String>();
        // Names are copied in list order, so row i in the view matches bankLsts.get(i) in the
        // click handler. An empty list shows no rows.
        for (BankTransferBean bankObj : bankLsts) {
            bankNames.add(bankObj.bankName);
        }

        adapter = new ArrayAdapter<String>(this, R.layout.ql_adapter_beak_name,bankNames);
        bankListView.setAdapter(adapter);
        bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A new Intent is built on every click, replacing the field's previous value.
                selectedIntent = new Intent();
                selectedIntent.putExtra("Bank_Name",bankLsts.get(i).bankName);
                // setResult must come before finish() so the caller receives the result.
                setResult(0, selectedIntent);

                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initLayout() {

    }

    @Override
    public void onClick(View v) {
        // Only tv_back is registered with this listener, so it is the only id handled.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }

    }
}
