/*
 * Immutable event holding an integer code and an optional payload; the one-argument constructor
 * leaves payload null, and the no-argument one also leaves code 0.
 */
package com.sellalia.common.app;

public class AppEvent {
    private int code;
    private Object payload;//附加数据

    public AppEvent(int code, Object payload) {
        super();
        this.code = code;
        this.payload = payload;
    }
    public AppEvent(int code) {
        super();
        this.code = code;
    }

    public AppEvent() {
        super();
    }

    public Object getPayload() {
        return payload;
    }

    public int getCode() {
        return code;
    }
}
