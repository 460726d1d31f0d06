/*
 * Login form data added to the base branch and account numbers.
 */
package com.sellalia.futures.trade.request;

public class LoginRequest extends BaseRequest {
    public String publicKey;
    public String password;
    public String macAddress;
    public String ipAddress;
    public String clientVersion;
}
