/*
 * Stand-in for the phone-number sign-in SDK's token listener (sign-in service, not rebuilt).
 * Results are JSON with a "code" and, for 600000, a "token".
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
