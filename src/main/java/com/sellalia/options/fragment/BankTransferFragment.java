/*
 * Adapts the shared transfer page for moving funds out to a bank. onStart relabels the inherited
 * action button and balance label and shows the transfer-all text. onPasswordInput copies a
 * message into the amount field. onTransferInfo uses two flags in a BankTransferBean to show, hide
 * or relabel the two password rows.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.options.activity.BaseTransferActivity;

public class BankTransferFragment extends PageFragment implements BaseTransferActivity.PasswordListener,BaseTransferActivity.TransferInfoListener {

    private static final String TAG = "BankTransferFragment";

    /**
     * The page index is stored under "page_arg" in the arguments bundle, so any reader of it must
     * use that same key.
     */
    public static BankTransferFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page_arg", page);
        BankTransferFragment fragment = new BankTransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each view is null-checked, so onStart skips any view not yet assigned when it runs.
        if (transferButton!=null) transferButton.setText("转出到银行");
        if (balanceText!=null) balanceText.setText("可取金额");
        if (transferAllText!=null) transferAllText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPasswordInput(String msg) {
        // This writes without a null check, so searchAmountText must be set before this listener
        // is called.
        searchAmountText.setText(msg);
    }

    @Override
    public void onTransferInfo(BankTransferBean info) {
        Log.d(TAG, "setCurrentPasswordType: 22222");
        // outFundPwdFlag: 0 hides the first password row, 1 asks for the fund password, 2 asks for
        // the trade password. Any other value leaves the row as it was.
        switch (info.outFundPwdFlag){
            case 0:
                pwdLayout1.setVisibility(View.GONE);
                break;
            case 1:
                pwdLayout1.setVisibility(View.VISIBLE);
                pwdEdit1.setHint("请输入资金密码");
                pwdLabel1.setText("资金密码");
                break;
            case 2:
                pwdLayout1.setVisibility(View.VISIBLE);
                pwdEdit1.setHint("请输入交易密码");
                pwdLabel1.setText("交易密码");
                break;
            default:
                break;
        }
        // outBankPwdFlag: 0 hides the second row, 1 asks for the query password, 2 asks for the
        // fund password.
        switch (info.outBankPwdFlag){
            case 0:
                pwdLayout2.setVisibility(View.GONE);
                break;
            case 1:
                pwdLayout2.setVisibility(View.VISIBLE);
                pwdEdit2.setHint("请输入查询密码");
                pwdLabel2.setText("查询密码");
                break;
            case 2:
                pwdLayout2.setVisibility(View.VISIBLE);
                pwdEdit2.setHint("请输入资金密码");
                pwdLabel2.setText("资金密码");
                break;
            default:
                break;
        }
        // When a flag is 0, only the row is hidden and its hint is not cleared, so this log can
        // print a hint set by an earlier call.
        Log.d(TAG, "setCurrentPasswordType: "+pwdEdit1.getHint() + pwdEdit2.getHint());
    }
}
