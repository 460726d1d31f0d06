/*
 * Holds one bridge instance, created when this holder class is first initialized.
 */
package com.welvilio.agent.android.webview;

final class BridgeHolder {
    static final WelvilioJavaScriptBridge bridge = new WelvilioJavaScriptBridge((byte) 0);
}
