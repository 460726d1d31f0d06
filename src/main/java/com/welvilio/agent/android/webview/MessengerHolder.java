/*
 * Holds one WebViewMessenger, created when this holder class is first initialized.
 */
package com.welvilio.agent.android.webview;

final class MessengerHolder {
    static final WebViewMessenger instance = new WebViewMessenger((byte) 0);
}
