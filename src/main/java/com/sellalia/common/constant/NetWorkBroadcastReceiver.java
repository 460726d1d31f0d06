/*
 * Android broadcast receiver holding a previous and a current NetworkInfo.State, both starting as
 * null.
 */
package com.sellalia.common.constant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

public class NetWorkBroadcastReceiver extends BroadcastReceiver {

    NetworkInfo.State previousState = null;
    NetworkInfo.State currentState = null;
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
