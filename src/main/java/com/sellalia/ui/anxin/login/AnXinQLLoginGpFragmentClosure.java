/*
 * Handles the button a user picks in a login dialog, using the dialog mode fixed at construction.
 * It dismisses the dialog first, then either returns, calls enterTrade on the owning fragment, or
 * opens the account's mutual-info URL in a web view. If that value is not a URL, it instead
 * requests exam info for a protocol index read from it. In mode 2 it may also send the chosen
 * value as a risk answer when the account's mutual flag is "1". The account's basic info is read
 * through the owner's app field.
 */
package com.sellalia.ui.anxin.login;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.main.activity.SdxWebViewActivity;

class AnXinQLLoginGpFragmentClosure implements SDXFragmentDialog.OnItemClickListener {
    SDXFragmentDialog dialog;
    String mode;
    AnXinQLLoginGpFragment owner;

    AnXinQLLoginGpFragmentClosure(SDXFragmentDialog dialog, String mode, AnXinQLLoginGpFragment owner) {
        this.dialog = dialog;
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onItemClick(SDXFragmentDialog.ButtonItem item) {
        dialog.dismiss();
        // An empty or null mode is treated like "0": any button other than "0" enters trade.
        // Control then reaches the flag read below, which has no further effect because the mode
        // is not "2".
        if (TextUtils.isEmpty(mode) || "0".equals(mode)) {
            if ("0".equals(item.value)) {
                return;
            }
            owner.enterTrade();
        }
        // In mode "1", button "0" does nothing, "1" and "2" enter trade, and "3" and "4" handle
        // the mutual-info URL and return. Any other value falls through with no action.
        if ("1".equals(mode)) {
            if ("0".equals(item.value)) {
                return;
            } else if ("1".equals(item.value) || "2".equals(item.value)) {
                owner.enterTrade();
            } else if ("3".equals(item.value) || "4".equals(item.value)) {
                String mutualInfoRegisterUrl = owner.app.gpAccountInfo.basicInfo.mutualUrl;
                if (!TextUtils.isEmpty(mutualInfoRegisterUrl)) {
                    // The "http" prefix test also matches "https", in any letter case; a match
                    // opens the web view and also enters trade. For a non-URL value such as
                    // "a,2b", the protocol index becomes "2".
                    if (mutualInfoRegisterUrl.toLowerCase().startsWith("http") || mutualInfoRegisterUrl.toLowerCase().startsWith("https")) {
                        Intent intent = new Intent(owner.getActivity(), SdxWebViewActivity.class);
                        intent.putExtra("ini_url", mutualInfoRegisterUrl);
                        intent.putExtra("TOKEN_VALUE", "TOKEN_VALUE");
                        owner.startActivity(intent);
                        owner.enterTrade();
                    } else {
                        // not a URL: the protocol index is the first character of the second comma-separated field
                        String[] info = mutualInfoRegisterUrl.split(",");
                        owner.protocolIndex = info[1].substring(0, 1);
                        Log.d(AnXinQLLoginGpFragment.TAG, "mutualInfoClick: " + owner.protocolIndex);
                        owner.requestExamInfo(owner.protocolIndex);
                    }
                }
                return;
            }
        }
        // The flag is read for every mode that gets this far, but it is only used in mode "2".
        String mutualInfoRegisterFlag = owner.app.gpAccountInfo.basicInfo.mutualFlag;
        if ("2".equals(mode)) {
            if ("0".equals(item.value)) {
                // In mode 2, the risk answer is sent only when the register flag is "1". Buttons "1"
                // and "2" enter trade either way.
                if ("1".equals(mutualInfoRegisterFlag)) {
                    owner.sendRiskAnswer(item.value);
                }
            } else if ("1".equals(item.value) || "2".equals(item.value)) {
                if ("1".equals(mutualInfoRegisterFlag)) {
                    owner.sendRiskAnswer(item.value);
                    owner.enterTrade();
                } else {
                    owner.enterTrade();
                }
            } else if ("3".equals(item.value) || "4".equals(item.value)) {
                String mutualInfoRegisterUrl = owner.app.gpAccountInfo.basicInfo.mutualUrl;
                if (!TextUtils.isEmpty(mutualInfoRegisterUrl)) {
                    if (mutualInfoRegisterUrl.toLowerCase().startsWith("http") || mutualInfoRegisterUrl.toLowerCase().startsWith("https")) {
                        Intent intent = new Intent(owner.getActivity(), SdxWebViewActivity.class);
                        intent.putExtra("ini_url", mutualInfoRegisterUrl);
                        intent.putExtra("TOKEN_VALUE", "TOKEN_VALUE");
                        owner.startActivity(intent);
                        owner.enterTrade();
                    } else {
                        // not a URL: the protocol index is the first character of the second comma-separated field
                        String[] info = mutualInfoRegisterUrl.split(",");
                        owner.protocolIndex = info[1].substring(0, 1);
                        Log.d(AnXinQLLoginGpFragment.TAG, "mutualInfoClick: " + owner.protocolIndex);
                        owner.requestExamInfo(owner.protocolIndex);
                    }
                }
            }
        }
    }
}
