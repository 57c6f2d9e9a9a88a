/*
 * Stand-in for the phone-number sign-in SDK's custom view registration (sign-in service, not
 * rebuilt): a view shown on the auth page and what a tap on it runs.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.view.View;

public final class AuthRegisterViewConfig {
    public interface CustomInterface {
        void onClick(Context context);
    }

    final View view;
    final CustomInterface customInterface;

    private AuthRegisterViewConfig(Builder builder) {
        this.view = builder.view;
        this.customInterface = builder.customInterface;
    }

    public static final class Builder {
        private View view;
        private CustomInterface customInterface;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Only the page body (0) is offered. */
        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public Builder setCustomInterface(CustomInterface customInterface) {
            this.customInterface = customInterface;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(this);
        }
    }
}
