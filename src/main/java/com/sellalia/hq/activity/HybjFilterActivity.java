/*
 * Lets the user pick an underlying instrument and one option in each of four button groups, then
 * returns the choices to the caller through an Intent result. initLogic loads the menu items and,
 * when the save switch is on, restores the saved positions. It then fills stockList via
 * filterStocks for the instrument's market. SelectMarket and SelectStock later change stockList
 * and selectedStock through popups. Each group keeps a current and previous index, so a click
 * selects one button and deselects the last; confirming sends each index minus one, and on destroy
 * the selection is written to preferences only while the save switch is on.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.view.ExchangePickerPopup;
import com.sellalia.common.view.StockSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 筛选设置界面，选择结果通过 setResult 返回
 */
public class HybjFilterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Anchor view passed to both the market popup and the stock dialog when they are shown.
     */
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView marketView;
    private TextView stockView;
    private ImageView saveImage;
    private Button okButton;

    private Button[] typeButtons;
    private Button[] dateButtons;
    private Button[] xsdButtons;
    private Button[] hydButtons;

    /**
     * Instrument currently chosen; it can become null through the saved-JSON restore or the stock
     * dialog callback, which is why initLogic and the popups check it before reading its fields.
     */
    private UnderlyingItem selectedStock;
    /**
     * Candidates offered by the stock dialog; filterStocks rebuilds it whenever the market
     * changes, and SelectStock does nothing while it is empty.
     */
    private List<UnderlyingItem> stockList = new ArrayList<>();

    /**
     * Mirrors the is_save_hysx preference and decides whether onDestroy persists the selection.
     */
    private boolean saveEnabled = false;
    /**
     * Set only by the OK button, so onDestroy can tell a confirmed exit from back or any other
     * finish.
     */
    private boolean confirmed = false;

    /**
     * Each pos/lastPos pair is equal between clicks; the last value names the button to deselect
     * when a new one is picked. Positions index the matching button array, so they must stay below
     * its length.
     */
    private int lastTypePos = 0;
    private int typePos = 0;
    private int lastDatePos = 0;
    private int datePos = 0;
    private int lastXsdPos = 0;
    private int xsdPos = 0;
    /**
     * The fourth group starts on its second button, so with nothing saved the result carries 1 - 1
     * = 0 for it while the other groups carry 0 - 1 = -1.
     */
    private int lastHydPos = 1;
    private int hydPos = 1;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The content view must be set here so that findViewById in initView can find the views.
        setContentView(R.layout.ql_activity_hybj_filter);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initView() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        titleView = (TextView) findViewById(R.id.tv_title);
        marketView = (TextView) findViewById(R.id.tv_market);
        stockView = (TextView) findViewById(R.id.tv_stock);
        saveImage = (ImageView) findViewById(R.id.iv_save);
        okButton = (Button) findViewById(R.id.btn_ok);

        // Array order matches the index each Select method assigns, e.g. type_2 is index 1; the
        // same holds for the other three groups.
        typeButtons = new Button[3];
        typeButtons[0] = (Button) findViewById(R.id.type_1);
        typeButtons[1] = (Button) findViewById(R.id.type_2);
        typeButtons[2] = (Button) findViewById(R.id.type_3);

        dateButtons = new Button[5];
        dateButtons[0] = (Button) findViewById(R.id.date_1);
        dateButtons[1] = (Button) findViewById(R.id.date_2);
        dateButtons[2] = (Button) findViewById(R.id.date_3);
        dateButtons[3] = (Button) findViewById(R.id.date_4);
        dateButtons[4] = (Button) findViewById(R.id.date_5);

        xsdButtons = new Button[7];
        xsdButtons[0] = (Button) findViewById(R.id.xsd_1);
        xsdButtons[1] = (Button) findViewById(R.id.xsd_2);
        xsdButtons[2] = (Button) findViewById(R.id.xsd_3);
        xsdButtons[3] = (Button) findViewById(R.id.xsd_4);
        xsdButtons[4] = (Button) findViewById(R.id.xsd_5);
        xsdButtons[5] = (Button) findViewById(R.id.xsd_6);
        xsdButtons[6] = (Button) findViewById(R.id.xsd_7);

        hydButtons = new Button[4];
        hydButtons[0] = (Button) findViewById(R.id.hyd_1);
        hydButtons[1] = (Button) findViewById(R.id.hyd_2);
        hydButtons[2] = (Button) findViewById(R.id.hyd_3);
        hydButtons[3] = (Button) findViewById(R.id.hyd_4);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        saveImage.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        ExchangePickerPopup.setCanRelease(true);
        StockSelectDialog.setResetEnabled(true);

        titleView.setText(R.string.ql_title_sxtj);
        // When the in-memory menu is empty, it is rebuilt from the JSON cached under txbj_menu.
        if (app.mTMenu.items.size() == 0) {
            app.mTMenu = (new Gson()).fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        }
        // The default choice is the first menu item; when saving is on it is replaced below by the
        // saved instrument.
        selectedStock = app.mTMenu.items.get(0);
        if (app.spUtils.getBoolean("is_save_hysx")) {
            saveImage.setImageResource(R.mipmap.rbtn_on);
            saveEnabled = true;

            String stockData = app.spUtils.getString("hybj_title");
            selectedStock = (new Gson()).fromJson(stockData, UnderlyingItem.class);

            // Each stored position becomes both the current and the previous index, so the first
            // click deselects the restored button.
            typePos = app.spUtils.getInt("hybj_type_pos");
            lastTypePos = typePos;
            datePos = app.spUtils.getInt("hybj_date_pos");
            lastDatePos = datePos;
            xsdPos = app.spUtils.getInt("hybj_xsd_pos");
            lastXsdPos = xsdPos;
            hydPos = app.spUtils.getInt("hybj_hyd_pos");
            lastHydPos = hydPos;
        }

        if (selectedStock != null) {
            // Any market other than 1 is labelled 深圳.
            marketView.setText(selectedStock.market == 1 ? "上海" : "深圳");
            stockView.setText(selectedStock.name);
        }

        stockList.clear();
        // Markets 1 and 18 share the market-1 filter, and 2 and 19 share the market-2 filter; any
        // other value, including a null selection, lists everything.
        switch (selectedStock == null ? 0 : selectedStock.market) {
            case 1:
            case 18:
                stockList.addAll(filterStocks(app.mTMenu.items, 1));
                break;
            case 2:
            case 19:
                stockList.addAll(filterStocks(app.mTMenu.items, 2));
                break;
            default:
                stockList.addAll(filterStocks(app.mTMenu.items, 0));
                break;
        }

        // Highlights the restored or default button in each group; the indices come from
        // saveSelection or from the field defaults.
        typeButtons[typePos].setSelected(true);
        dateButtons[datePos].setSelected(true);
        xsdButtons[xsdPos].setSelected(true);
        hydButtons[hydPos].setSelected(true);
    }

    @Override
    public void processMessage(Message msg) {}

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.tv_back) {
            finish();
        } else if (vid == R.id.iv_save) {
            if (saveEnabled) {
                saveImage.setImageResource(R.mipmap.rbtn_off);
                saveEnabled = false;
                app.spUtils.putBoolean("is_save_hysx", false);
            } else {
                saveImage.setImageResource(R.mipmap.rbtn_on);
                saveEnabled = true;
                app.spUtils.putBoolean("is_save_hysx", true);
            }
        } else if (vid == R.id.btn_ok) {
            // Each extra is the position minus one, so a group's first button sends -1 and its
            // third sends 1; saveSelection stores the same values under matching keys.
            confirmed = true;
            Intent intent = new Intent();
            intent.putExtra("hybj_title", selectedStock);
            intent.putExtra("hybj_type", typePos - 1);
            intent.putExtra("hybj_date", datePos - 1);
            intent.putExtra("hybj_xsd", xsdPos - 1);
            intent.putExtra("hybj_hyd", hydPos - 1);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void SelectMarket(View v) {
        ExchangePickerPopup.release();
        ExchangePickerPopup popup = ExchangePickerPopup.getInstance(this);
        // Preselects the current market's label, using the same market-1-versus-other rule as
        // initLogic.
        if (selectedStock != null) popup.selectItem(selectedStock.market == 1 ? "上海" : "深圳");
        popup.setListener(new ExchangePickerPopup.OnExchangeSelectListener() {
            @Override
            public void onSelected(String ex) {
                stockList.clear();
                // 全部 rebuilds the list from every market; any label other than 深圳 is treated as
                // market 1.
                if (TextUtils.equals(ex, "全部")) {
                    stockList.addAll(filterStocks(app.mTMenu.items, 0));
                } else {
                    boolean isSZ = TextUtils.equals(ex, "深圳");
                    int marketIndex = isSZ ? 2 : 1;
                    if (marketIndex == 1) {
                        stockList.addAll(filterStocks(app.mTMenu.items, 1));
                    } else if (marketIndex == 2) {
                        stockList.addAll(filterStocks(app.mTMenu.items, 2));
                    }
                    // With no instruments in the chosen market, the list falls back to all markets
                    // and the method returns before the label and selectedStock change, so the
                    // previous instrument stays chosen.
                    if (stockList.size() == 0 && marketIndex == 2) {
                        showToast("当前深圳市场无标的");
                        stockList.addAll(filterStocks(app.mTMenu.items, 0));
                        return;
                    }
                    if (stockList.size() == 0 && marketIndex == 1) {
                        showToast("当前上海市场无标的");
                        stockList.addAll(filterStocks(app.mTMenu.items, 0));
                        return;
                    }
                }
                marketView.setText(TextUtils.isEmpty(ex) ? "" : ex);
                // After a successful market switch the first filtered item becomes the selection,
                // and filterStocks puts funds first when the market has any.
                selectedStock = stockList.get(0);
                stockView.setText(selectedStock.name);
                StockSelectDialog.setResetEnabled(true);
            }
        });
        popup.show(rootLayout);
    }

    public void SelectStock(View v) {
        // With nothing to choose from, no dialog is opened.
        if (stockList.size() == 0) return;
        StockSelectDialog.releaseInstance();
        StockSelectDialog dialog = StockSelectDialog.getInstance(this, stockList);
        if (selectedStock != null) dialog.selectLabel(selectedStock.name);
        dialog.setOnMarketSelectListener(new StockSelectDialog.StockSelectListener() {
            @Override
            public void onMarketSelected(UnderlyingItem stockInfo) {
                selectedStock = stockInfo;
                // A null pick clears the label and also leaves selectedStock null.
                stockView.setText(stockInfo == null ? "" : stockInfo.name);
            }
        });
        dialog.toggle(rootLayout);
    }

    public void SelectHyType(View v) {
        int vid = v.getId();
        if (vid == R.id.type_1) {
            typePos = 0;
        } else if (vid == R.id.type_2) {
            typePos = 1;
        } else if (vid == R.id.type_3) {
            typePos = 2;
        }
        // An unmatched view id leaves typePos equal to lastTypePos, so both it and a repeat click
        // return here without touching the buttons.
        if (typePos == lastTypePos) return;
        // The new button is selected before the old one is cleared; lastTypePos still names the
        // previous button until the final step.
        typeButtons[typePos].setSelected(true);
        typeButtons[lastTypePos].setSelected(false);
        lastTypePos = typePos;
    }

    public void SelectHyDate(View v) {
        int vid = v.getId();
        if (vid == R.id.date_1) {
            datePos = 0;
        } else if (vid == R.id.date_2) {
            datePos = 1;
        } else if (vid == R.id.date_3) {
            datePos = 2;
        } else if (vid == R.id.date_4) {
            datePos = 3;
        } else if (vid == R.id.date_5) {
            datePos = 4;
        }
        // Same single-selection step as SelectHyType, over the five date buttons.
        if (datePos == lastDatePos) return;
        dateButtons[datePos].setSelected(true);
        dateButtons[lastDatePos].setSelected(false);
        lastDatePos = datePos;
    }

    public void SelectHyXsd(View v) {
        int vid = v.getId();
        if (vid == R.id.xsd_1) {
            xsdPos = 0;
        } else if (vid == R.id.xsd_2) {
            xsdPos = 1;
        } else if (vid == R.id.xsd_3) {
            xsdPos = 2;
        } else if (vid == R.id.xsd_4) {
            xsdPos = 3;
        } else if (vid == R.id.xsd_5) {
            xsdPos = 4;
        } else if (vid == R.id.xsd_6) {
            xsdPos = 5;
        } else if (vid == R.id.xsd_7) {
            xsdPos = 6;
        }
        // Same single-selection step as SelectHyType, over the seven xsd buttons.
        if (xsdPos == lastXsdPos) return;
        xsdButtons[xsdPos].setSelected(true);
        xsdButtons[lastXsdPos].setSelected(false);
        lastXsdPos = xsdPos;
    }

    public void SelectHyHyd(View v) {
        int vid = v.getId();
        if (vid == R.id.hyd_1) {
            hydPos = 0;
        } else if (vid == R.id.hyd_2) {
            hydPos = 1;
        } else if (vid == R.id.hyd_3) {
            hydPos = 2;
        } else if (vid == R.id.hyd_4) {
            hydPos = 3;
        }
        // Same single-selection step as SelectHyType, over the four hyd buttons.
        if (hydPos == lastHydPos) return;
        hydButtons[hydPos].setSelected(true);
        hydButtons[lastHydPos].setSelected(false);
        lastHydPos = hydPos;
    }

    /**
     * Writes the raw button positions, which initLogic reads back, and the minus-one values that
     * match the Intent extras; the instrument is stored as Gson JSON under hybj_title, which
     * initLogic parses back.
     */
    private void saveSelection() {
        // 保存标的信息
        app.spUtils.putString("hybj_title", (new Gson()).toJson(selectedStock));
        // 保存界面参数
        app.spUtils.putInt("hybj_type_pos", typePos);
        app.spUtils.putInt("hybj_date_pos", datePos);
        app.spUtils.putInt("hybj_xsd_pos", xsdPos);
        app.spUtils.putInt("hybj_hyd_pos", hydPos);
        // 保存客户端发送的请求参数
        app.spUtils.putInt("hybj_type", typePos - 1);
        app.spUtils.putInt("hybj_date", datePos - 1);
        app.spUtils.putInt("hybj_xsd", xsdPos - 1);
        app.spUtils.putInt("hybj_hyd", hydPos - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back and other exits report RESULT_CANCELED, while the OK path has already set
        // RESULT_OK.
        if (!confirmed) setResult(RESULT_CANCELED);
        // The selection is persisted on every destroy while saving is on, whether or not the user
        // confirmed.
        if (saveEnabled) saveSelection();
    }

    /**
     * Builds the list shown in the stock picker from the menu items. Market 0 returns every group,
     * 1 returns only market-1 items and 2 only the rest. The order is always funds (flag 5) before
     * other items, and within market 0 the market-1 groups come before the others. Each group is
     * sorted by UnderlyingItem's natural order.
     */
    private List<UnderlyingItem> filterStocks(List<UnderlyingItem> stocks, int market) {
        List<UnderlyingItem> list = new ArrayList<>();
        List<UnderlyingItem> list_fund_sh = new ArrayList<>();
        List<UnderlyingItem> list_fund_sz = new ArrayList<>();
        List<UnderlyingItem> list_stock_sh = new ArrayList<>();
        List<UnderlyingItem> list_stock_sz = new ArrayList<>();
        if (market == 0) {
            // Held aside so that the non-market-1 fund with code 159919 can be placed next to the
            // market-1 fund 510300.
            UnderlyingItem hs300 = null;
            UnderlyingItem szHs300 = null;
            if(stocks != null && stocks.size() > 0) {
                for (UnderlyingItem info : stocks) {
                    // Null entries and entries whose name TextUtils.isEmpty rejects are dropped and never appear
                    // in any group.
                    if(info == null || TextUtils.isEmpty(info.name)) continue;
                    if(info.flag == 5) {
                        if(info.market == 1) {
                            list_fund_sh.add(info);
                            if(info.code.equals("510300")) hs300 = info;
                        } else {
                            // The 159919 fund is kept out of list_fund_sz here; below it is added
                            // back either after 510300 or into list_fund_sz.
                            if(info.code.equals("159919")) szHs300 = info;
                            else list_fund_sz.add(info);
                        }
                    } else {
                        if(info.market == 1) {
                            list_stock_sh.add(info);
                        } else {
                            list_stock_sz.add(info);
                        }
                    }
                }
            }
            // Sorted before the insertion and not again, so 159919 keeps its spot right after
            // 510300 instead of its natural position.
            Collections.sort(list_fund_sh);
            // 159919 排在 510300 之后
            if(szHs300 != null) {
                if(hs300 != null) {
                    int hs300Index = -1;
                    // The scan keeps the last matching index; e.g. sorted [A, 510300, B] gives
                    // index 1, and 159919 is inserted at 2 to give [A, 510300, 159919, B].
                    for(int i = 0; i < list_fund_sh.size(); i++) {
                        UnderlyingItem info = list_fund_sh.get(i);
                        if(info == null || TextUtils.isEmpty(info.code)) continue;
                        if(TextUtils.equals("510300", info.code)) {
                            hs300Index = i;
                        }
                    }
                    if(hs300Index != -1) {
                        // Both branches place the fund directly after 510300; the append covers
                        // the case where 510300 is last.
                        if(hs300Index == list_fund_sh.size() - 1) {
                            list_fund_sh.add(szHs300);
                        } else {
                            list_fund_sh.add(hs300Index + 1, szHs300);
                        }
                    }
                } else {
                    // Without a 510300 entry the fund goes back to its own group and is sorted
                    // with it.
                    list_fund_sz.add(szHs300);
                }
            }
            Collections.sort(list_stock_sh);
            Collections.sort(list_fund_sz);
            Collections.sort(list_stock_sz);
            // Market 0 output order is market-1 funds, other funds, market-1 non-funds, then other
            // non-funds.
            if(list_fund_sh.size() > 0) list.addAll(list_fund_sh);
            if(list_fund_sz.size() > 0) list.addAll(list_fund_sz);
            if(list_stock_sh.size() > 0) list.addAll(list_stock_sh);
            if(list_stock_sz.size() > 0) list.addAll(list_stock_sz);
        } else if(market == 1 || market == 2) {
            // Same grouping as market 0 but without the 159919 special case; only the two groups
            // for the requested market are returned.
            if(stocks != null && stocks.size() > 0) {
                for (UnderlyingItem info : stocks) {
                    if(info == null || TextUtils.isEmpty(info.name)) continue;
                    if(info.flag == 5) {
                        if(info.market == 1) {
                            list_fund_sh.add(info);
                        } else {
                            list_fund_sz.add(info);
                        }
                    } else {
                        if(info.market == 1) {
                            list_stock_sh.add(info);
                        } else {
                            list_stock_sz.add(info);
                        }
                    }
                }
            }
            Collections.sort(list_fund_sh);
            Collections.sort(list_stock_sh);
            Collections.sort(list_fund_sz);
            Collections.sort(list_stock_sz);
            if(market == 1) {
                if(list_fund_sh.size() > 0) list.addAll(list_fund_sh);
                if(list_stock_sh.size() > 0) list.addAll(list_stock_sh);
            } else if(market == 2) {
                if(list_fund_sz.size() > 0) list.addAll(list_fund_sz);
                if(list_stock_sz.size() > 0) list.addAll(list_stock_sz);
            }
        }
        // Any other market value, or a null or empty input, yields an empty list.
        return list;
    }
}
