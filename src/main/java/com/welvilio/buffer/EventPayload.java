package com.welvilio.buffer;

/**
 * The device state at the time a network record was created.
 */
public final class EventPayload {
    public final int battery;
    public final int networkType;
    public final int screenState;
    public final int orientation;

    /**
     * All four fields are final and set only here, so a payload never changes after creation. The
     * argument order must match the field order.
     */
    public EventPayload(int battery, int networkType, int screenState, int orientation) {
        this.battery = battery;
        this.networkType = networkType;
        this.screenState = screenState;
        this.orientation = orientation;
    }
}
