/*
 * Callbacks that QqAccountPresenter uses to push account lists, notices, code info and warnings,
 * and to read the selected account.
 */
package com.sellalia.options.qqtrade.view;

import com.sellalia.common.bean.HoldingBean;

import java.util.List;

public interface QqAccountView {
    void showAccounts(List<HoldingBean> accounts);

    void showNotice(String notice);

    void showCodeInfo(String codeInfo);

    void showWarning(String warning);

    HoldingBean getAccount();
}
