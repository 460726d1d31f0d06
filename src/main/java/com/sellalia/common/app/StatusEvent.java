/*
 * Event holding a single integer status code; the constructor always replaces the -1 initializer.
 */
package com.sellalia.common.app;

public class StatusEvent {
    private int code = -1;

    public StatusEvent(int code) {
        super();
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
