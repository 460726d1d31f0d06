/*
 * Callback reporting load completion, a coded failure with tip text, or a sign failure.
 */
package com.sellalia.common.app;

public interface OnDataLoadFinishListener {
    void onLoadFinish();

    void onLoadFail(int msg, String msgTip);

    void onSignFail();
}
