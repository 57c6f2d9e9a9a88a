/*
 * Stand-in for the phone-number sign-in SDK's auth page settings (sign-in service, not rebuilt).
 * The plain page keeps the texts and the checkbox's first state; the look setters are accepted
 * and not applied.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class AuthUIConfig {
    final String navText;
    final String privacyBefore;
    final boolean privacyState;
    final String logBtnText;
    final String switchAccText;

    private AuthUIConfig(Builder builder) {
        this.navText = builder.navText;
        this.privacyBefore = builder.privacyBefore;
        this.privacyState = builder.privacyState;
        this.logBtnText = builder.logBtnText;
        this.switchAccText = builder.switchAccText;
    }

    public static final class Builder {
        /**
         * Texts default to empty strings here, so any text not set shows blank on the stub page,
         * where the SDK falls back to its own wording.
         */
        private String navText = "";
        private String privacyBefore = "";
        private boolean privacyState;
        private String logBtnText = "";
        private String switchAccText = "";

        public Builder setNavText(String value) { navText = value; return this; }
        public Builder setPrivacyBefore(String value) { privacyBefore = value; return this; }
        public Builder setPrivacyState(boolean value) { privacyState = value; return this; }
        public Builder setLogBtnText(String value) { logBtnText = value; return this; }
        public Builder setSwitchAccText(String value) { switchAccText = value; return this; }

        public Builder setNavColor(int value) { return this; }
        public Builder setNavTextColor(int value) { return this; }
        public Builder setNavTextSizeDp(int value) { return this; }
        public Builder setNavTypeface(Typeface value) { return this; }
        public Builder setNavReturnImgDrawable(Drawable value) { return this; }
        public Builder setStatusBarColor(int value) { return this; }
        public Builder setBottomNavColor(int value) { return this; }
        public Builder setLightColor(boolean value) { return this; }
        public Builder setWebNavColor(int value) { return this; }
        public Builder setWebNavTextColor(int value) { return this; }
        public Builder setWebNavTextSizeDp(int value) { return this; }
        public Builder setWebViewStatusBarColor(int value) { return this; }
        public Builder setWebNavReturnImgDrawable(Drawable value) { return this; }
        public Builder setPageBackgroundDrawable(Drawable value) { return this; }
        public Builder setLogoHidden(boolean value) { return this; }
        public Builder setNumberColor(int value) { return this; }
        public Builder setNumberSizeDp(int value) { return this; }
        public Builder setNumberTypeface(Typeface value) { return this; }
        public Builder setNumberLayoutGravity(int value) { return this; }
        public Builder setNumberFieldOffsetX(int value) { return this; }
        public Builder setNumFieldOffsetY(int value) { return this; }
        public Builder setSloganTextColor(int value) { return this; }
        public Builder setSloganTextSizeDp(int value) { return this; }
        public Builder setSloganOffsetY(int value) { return this; }
        /**
         * This text is dropped as well as the look setters, so the checkbox shows privacyBefore
         * alone, where the SDK puts it after the agreements.
         */
        public Builder setPrivacyEnd(String value) { return this; }
        public Builder setAppPrivacyColor(int base, int link) { return this; }
        public Builder setCheckboxHidden(boolean value) { return this; }
        public Builder setCheckBoxWidth(int value) { return this; }
        public Builder setCheckBoxHeight(int value) { return this; }
        public Builder setCheckedImgDrawable(Drawable value) { return this; }
        public Builder setUncheckedImgDrawable(Drawable value) { return this; }
        public Builder setProtocolGravity(int value) { return this; }
        public Builder setProtocolLayoutGravity(int value) { return this; }
        public Builder setPrivacyMargin(int value) { return this; }
        public Builder setPrivacyTextSizeDp(int value) { return this; }
        public Builder setPrivacyOffsetY(int value) { return this; }
        public Builder setPrivacyOffsetY_B(int value) { return this; }
        public Builder setLogBtnTextColor(int value) { return this; }
        public Builder setLogBtnTextSizeDp(int value) { return this; }
        public Builder setLogBtnBackgroundDrawable(Drawable value) { return this; }
        public Builder setLogBtnHeight(int value) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int value) { return this; }
        public Builder setLogBtnOffsetY(int value) { return this; }
        public Builder setSwitchAccHidden(boolean value) { return this; }
        public Builder setSwitchAccTextColor(int value) { return this; }
        public Builder setSwitchAccTextSizeDp(int value) { return this; }
        public Builder setSwitchOffsetY(int value) { return this; }
        /**
         * Ignored: tapping login with the box unchecked only reports 700002 and gives no token,
         * and no privacy prompt is shown as the SDK can show.
         */
        public Builder setPrivacyAlertIsNeedShow(boolean value) { return this; }
        public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
