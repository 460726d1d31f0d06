package com.sellalia.futures.trade.request;

/**
 * Sent once the login succeeded; branch and account as in BaseRequest.
 */
public class PostLoginRequest extends BaseRequest {
}
