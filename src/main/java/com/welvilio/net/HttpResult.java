package com.welvilio.net;

/**
 * Status and body of one HTTP GET.
 */
public final class HttpResult {
    /**
     * Any status, errors included; as made by HttpClient, body is never null and is empty when
     * nothing was read.
     */
    public final int statusCode;
    public final byte[] body;

    HttpResult(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
