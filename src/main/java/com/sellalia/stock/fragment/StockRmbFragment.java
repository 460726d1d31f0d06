/*
 * Shows the RMB account's fund summary as six caption views paired with six value views.
 * newInstance stores the account record in a static field. initViews binds the views and writes
 * the title. initData, which depends on those bound views, first loads the captions from the trade
 * config section through loadPositionFields, then fills each value from the stored record. No
 * message changes the screen; only another initData call does.
 */
package com.sellalia.stock.fragment;

import android.os.Message;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockItem;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;

/**
 * 人民币账户的资金信息 fragment
 */
public class StockRmbFragment extends BaseFragment {
    private static final String TAG = StockRmbFragment.class.getSimpleName();

    /**
     * One static record for all instances of this class: a later newInstance call replaces what
     * every instance shows, and null makes initData skip the value views.
     */
    private static StockItem accountInfo;

    public static StockRmbFragment newInstance(StockItem accountInfo) {
        StockRmbFragment fragment = new StockRmbFragment();
        StockRmbFragment.accountInfo = accountInfo;
        return fragment;
    }

    private IniFile tradeCfg = null;//总的配置，目前得来的配置都在这里
    private ArrayList<Integer> fieldKeys;
    private ArrayList<String> fieldValues;
    private TextView titleView;
    private TextView totalAssetsView;
    private TextView profitView;
    private TextView marketValueView;
    private TextView availableView;
    private TextView availableCashView;
    private TextView profitLossView;
    private TextView totalAssetsLabel;
    private TextView profitLabel;
    private TextView marketValueLabel;
    private TextView availableLabel ;
    private TextView availableCashLabel;
    private TextView profitLossLabel;

    @Override
    public int getLayoutId() {
        // The layout is named for this account and serves the other currency fragments too.
        return R.layout.ql_fragment_stock_rmb;
    }

    @Override
    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.tv_rmb);
        titleView.setText("  人民币账户");

        totalAssetsView = (TextView) rootView.findViewById(R.id.tv_zzc);
        profitView = (TextView) rootView.findViewById(R.id.tv_fdyk);
        marketValueView = (TextView) rootView.findViewById(R.id.tv_zsz);
        availableView = (TextView) rootView.findViewById(R.id.tv_kqzj);
        availableCashView = (TextView) rootView.findViewById(R.id.tv_kyzj);
        profitLossView = (TextView) rootView.findViewById(R.id.tv_yk);

        totalAssetsLabel = (TextView) rootView.findViewById(R.id.tv_zzc_text);
        profitLabel = (TextView) rootView.findViewById(R.id.tv_fdyk_text);
        marketValueLabel = (TextView) rootView.findViewById(R.id.tv_zsz_text);
        availableLabel = (TextView) rootView.findViewById(R.id.tv_kqzj_text);
        availableCashLabel = (TextView) rootView.findViewById(R.id.tv_kyzj_text);
        profitLossLabel = (TextView) rootView.findViewById(R.id.tv_yk_text);
    }

    @Override
    public void initData() {
        loadPositionFields();

        // A non-empty list is read at positions 0 to 5, so a section that lists columns is
        // expected to list at least six; an empty one keeps the layout's captions.
        if(fieldValues.size()>0){
            totalAssetsLabel.setText(fieldValues.get(0));
            profitLabel.setText(fieldValues.get(1));
            marketValueLabel.setText(fieldValues.get(2));
            availableLabel.setText(fieldValues.get(3));
            availableCashLabel.setText(fieldValues.get(4));
            profitLossLabel.setText(fieldValues.get(5));
        }

        if(accountInfo != null) {
            // An empty field shows as "0.0"; other text is shown as given.
            totalAssetsView.setText("".equals(accountInfo.totalAssets) ? "0.0" : accountInfo.totalAssets);
            profitView.setText("".equals(accountInfo.floatingProfit) ? "0.0" : accountInfo.floatingProfit);
            // The colour of the floating-profit view follows profitLoss, not floatingProfit: a "-"
            // anywhere, as in "-3.20", gives text_blue, otherwise red; profitLoss must not be
            // null.
            if(accountInfo.profitLoss.indexOf("-") != -1){
                profitView.setTextColor(getResources().getColor(R.color.text_blue));
            }else {
                profitView.setTextColor(getResources().getColor(R.color.red));
            }
            marketValueView.setText("".equals(accountInfo.marketValue) ? "0.0" : accountInfo.marketValue);
            availableView.setText("".equals(accountInfo.withdrawableFunds) ? "0.0" : accountInfo.withdrawableFunds);
            availableCashView.setText("".equals(accountInfo.availableFunds) ? "0.0" : accountInfo.availableFunds);
            profitLossView.setText("".equals(accountInfo.profitLoss) ? "0.0" : accountInfo.profitLoss);
        }
    }

    private void loadPositionFields() {

        // Loaded once from the app, then kept for later calls.
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        // With cn missing the count is 0 and no captions are set; both lists are created anew on
        // every call.
        int colCount = tradeCfg.getInt("tra_股票持仓资金", "cn", 0);
        fieldKeys = new ArrayList<>();
        fieldValues = new ArrayList<>();
        for (int i = 0; i < colCount; i++) {
            String key = "c" + (i + 1);
            String cfg = tradeCfg.getString("tra_股票持仓资金", key, "");
            // An entry cK holds comma-separated fields: the first is the caption, the third is
            // split on ':' and its first part parsed as the key.
            String field = QuoteUtils.getField(cfg, 1, ',');
            String ordinal = QuoteUtils.getField(cfg, 3, ',');
            int filedKey = QuoteUtils.getIntField(ordinal, 1, ':');
            Logger.info(TAG, "filedKey:" + filedKey);
            fieldKeys.add(filedKey);
            fieldValues.add(field);
        }
    }

    /**
     * Left empty: this fragment receives no data through messages.
     */
    @Override
    public void processMessage(Message msg) {
    }

}
