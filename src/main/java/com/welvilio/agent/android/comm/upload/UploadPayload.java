/*
 * Bundles a name, a string value and a raw byte payload for upload. getPayloadLength reports 0
 * when the payload is null, so callers can size it without a null check.
 */
package com.welvilio.agent.android.comm.upload;

public final class UploadPayload {
    private String name;
    private String value;
    private byte[] payload;

    public UploadPayload(String resource, String value, byte[] payload) {
        this.name = resource;
        this.value = value;
        this.payload = payload;
    }

    public final String getValue() {
        return value;
    }

    public final String getName() {
        return name;
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final int getPayloadLength() {
        return payload == null ? 0 : payload.length;
    }
}
