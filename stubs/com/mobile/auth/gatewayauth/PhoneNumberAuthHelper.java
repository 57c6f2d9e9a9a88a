/*
 * Stand-in for the phone-number sign-in SDK (sign-in service, not rebuilt). getLoginToken shows a
 * plain full-screen auth page on the activity: the SDK's privacy checkbox, its login button, its
 * other sign-in link and the registered custom views. It reports 600001 once shown; its login
 * button reports 700002 and, with the checkbox checked, a new random token with 600000; back
 * reports 700000 and the link 700001.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhoneNumberAuthHelper {
    private final Reporter reporter = new Reporter();
    private final Map<String, AuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();
    private TokenResultListener tokenListener;
    private AuthUIClickListener clickListener;
    private AuthUIConfig config = new AuthUIConfig.Builder().create();
    private Dialog page;
    private CheckBox privacyBox;

    /** Each sign-in gets a fresh helper, so nothing of an earlier activity's page is kept. */
    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        // Unlike the SDK, whose getInstance hands back one shared helper, each call builds a new
        // one.
        PhoneNumberAuthHelper helper = new PhoneNumberAuthHelper();
        helper.tokenListener = listener;
        return helper;
    }

    public void setAuthListener(TokenResultListener listener) {
        tokenListener = listener;
    }

    public Reporter getReporter() {
        return reporter;
    }

    /**
     * The secret is ignored, so no key check can fail here the way the SDK reports a bad key
     * through onTokenFailed.
     */
    public void setAuthSDKInfo(String secret) {
    }

    public void setAuthPageUseDayLight(boolean dayLight) {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }

    public void setUIClickListener(AuthUIClickListener listener) {
        clickListener = listener;
    }

    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) {
        registeredViews.put(id, config);
    }

    public void removeAuthRegisterViewConfig() {
        for (AuthRegisterViewConfig registered : registeredViews.values()) detach(registered.view);
        registeredViews.clear();
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.config = config;
    }

    /**
     * timeoutMs is ignored and onTokenFailed is never called, so no carrier check or timeout ends
     * the sign-in, unlike the SDK.
     */
    public void getLoginToken(Context context, int timeoutMs) {
        Activity activity = (Activity) context;
        quitLoginPage();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(config.navText);
        privacyBox = new CheckBox(activity);
        privacyBox.setText(config.privacyBefore);
        privacyBox.setChecked(config.privacyState);
        Button login = new Button(activity);
        login.setText(config.logBtnText);
        login.setOnClickListener(view -> onLoginClick(activity));
        TextView otherLogin = new TextView(activity);
        otherLogin.setText(config.switchAccText);
        otherLogin.setOnClickListener(view -> click("700001", activity));
        body.addView(title);
        body.addView(privacyBox);
        body.addView(login);
        body.addView(otherLogin);
        RelativeLayout root = new RelativeLayout(activity);
        root.addView(body);
        for (AuthRegisterViewConfig registered : registeredViews.values()) {
            detach(registered.view);
            root.addView(registered.view);
            if (registered.customInterface != null) {
                registered.view.setOnClickListener(view -> registered.customInterface.onClick(activity));
            }
        }
        Dialog shown = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        shown.setContentView(root);
        shown.setOnCancelListener(dialog -> click("700000", activity));
        page = shown;
        shown.show();
        if (tokenListener != null) tokenListener.onTokenSuccess("{\"code\":\"600001\"}");
    }

    public boolean queryCheckBoxIsChecked() {
        return privacyBox != null && privacyBox.isChecked();
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
        if (page != null) page.dismiss();
        page = null;
    }

    private void onLoginClick(Context context) {
        click("700002", context);
        if (privacyBox.isChecked() && tokenListener != null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // The token is random bytes, not one issued through the carrier as the SDK's is.
            String token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            tokenListener.onTokenSuccess("{\"code\":\"600000\",\"token\":\"" + token + "\"}");
        }
    }

    private void click(String code, Context context) {
        if (clickListener != null) clickListener.onClick(code, context, "{}");
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    public static final class Reporter {
        public void setLoggerEnable(boolean enabled) {
        }
    }
}
