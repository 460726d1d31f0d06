/*
 * Presenter that turns account view actions into QqTradeService requests and routes the service's
 * replies back to the view. Replies arrive through handleEvent, keyed by what, arg1 and arg2.
 * Account lists are refreshed on what 0 with arg2 36, and what 1 carries record tables that are
 * parsed, re-queried, or turned into warnings and notices. Unmatched codes, and payloads that fail
 * an instanceof check, are ignored.
 */
package com.sellalia.options.qqtrade.presenter;

import android.text.TextUtils;

import com.sellalia.common.base.BasePresenter;
import com.sellalia.common.bean.HoldingBean;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.qqtrade.logic.QqTradeService;
import com.sellalia.options.qqtrade.view.QqAccountView;

import java.util.List;

public class QqAccountPresenter extends BasePresenter {
    private static final String TAG = "a";

    private QqAccountView mView;
    private QqTradeService mModel;

    public QqAccountPresenter(QqAccountView v) {
        this.mView = v;
        this.mModel = new QqTradeService();
    }

    public void loadData() {
        this.mModel.requestAccountInfo();
    }

    public void queryAccount(boolean isPreview) {
        // Reads the selected account from the view at call time; isPreview is passed through
        // unchanged.
        HoldingBean selectedAccount = this.mView.getAccount();
        this.mModel.placeOrder(selectedAccount, isPreview);
    }

    public void queryAccountByCode(String code, boolean isPreview) {
        HoldingBean selectedAccount = this.mView.getAccount();
        this.mModel.placeOrderWithVolume(selectedAccount, code, isPreview);
    }

    @Override
    public void handleEvent(int what, int arg1, int arg2, Object obj) {
        if (what == 0) {
            // With arg1 100, the payload list goes through fillStockNames; with 102, the service's
            // stored records are shown instead.
            if (arg1 == 100) {
                if (arg2 == 36) {
                    this.mView.showAccounts(this.mModel.fillStockNames((List) obj));
                }

            } else if (arg1 == 102 && arg2 == 36) {
                this.mView.showAccounts(this.mModel.getRecords());
            }
        } else if (what == 1) {
            if (arg1 == 100) {
                if (arg2 == 228) {
                    RecordTable recordTable = (RecordTable) obj;
                    this.mModel.parseRecordsSwapped(recordTable);
                } else if (arg2 == 245) {
                    if (obj instanceof RecordTable) {
                        RecordTable recordTable2 = (RecordTable) obj;
                        // An empty table triggers a fresh positions query instead of being parsed.
                        if (recordTable2.size() == 0) {
                            this.mModel.queryPositions();
                        } else {
                            this.mModel.parseRecords(recordTable2);
                        }
                    }
                } else if (arg2 == 215) {
                    if (obj instanceof RecordTable) {
                        // A missing value defaults to "0", and anything after the first dot is
                        // dropped, so "3.75" becomes "3".
                        String riskWarn = ((RecordTable) obj).getString(22);
                        if (TextUtils.isEmpty(riskWarn)) {
                            riskWarn = "0";
                        }

                        if (riskWarn.indexOf(".") != -1) {
                            riskWarn = riskWarn.substring(0, riskWarn.indexOf("."));
                        }

                        this.mView.showWarning(riskWarn);
                    }
                } else if (arg2 == 216) {
                    if (obj instanceof RecordTable) {
                        String notice = ((RecordTable) obj).getString(24);
                        this.mView.showNotice(notice);
                    }
                }
            } else if (arg1 == 102) {
                if (arg2 == 216) {
                    // With arg1 102, the payload must be a String.
                    this.mView.showCodeInfo((String) obj);
                } else if (arg2 == 245) {
                    // arg1 102 with 245 also falls back to a positions query, as the empty-table
                    // case does.
                    this.mModel.queryPositions();
                }
            }
        }
    }
}
