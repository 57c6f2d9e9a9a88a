/*
 * Stand-in for the phone-number sign-in SDK's auth page click listener (sign-in service, not
 * rebuilt): 700000 back, 700001 the other sign-in link, 700002 the login button.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIClickListener {
    void onClick(String code, Context context, String json);
}
