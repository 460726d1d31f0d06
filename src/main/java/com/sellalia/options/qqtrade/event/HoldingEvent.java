/*
 * Carries an int type and a LoginInfo; HoldingListLoader posts one with type 0.
 */
package com.sellalia.options.qqtrade.event;

import com.sellalia.common.bean.LoginInfo;

public class HoldingEvent {
    public int type;
    public LoginInfo position;

    public HoldingEvent(int type, LoginInfo position) {
        this.type = type;
        this.position = position;
    }
}
