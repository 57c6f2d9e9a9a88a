/*
 * Handles one login result on behalf of PhoneAuthPlugin: a bare result code when kind is 0, a JSON
 * response otherwise. Each run first drops the result unless a pendingResult is waiting and
 * generation equals the plugin's current sequence, so results from an earlier attempt are ignored.
 * It then finishes the flow through finishAuth, shows the consent toast, or leaves the flow
 * pending.
 */
package app.login.consent;

import java.util.Collections;

import org.json.JSONObject;

public final class LoginResultTask implements Runnable {
    public final int kind;
    public final PhoneAuthPlugin flow;
    public final int generation;
    public final String payload;

    public LoginResultTask(PhoneAuthPlugin flow, int generation, String payload, int kind) {
        this.kind = kind;
        this.flow = flow;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            PhoneAuthPlugin plugin = this.flow;
            if (plugin.pendingResult != null && plugin.sequence == generation) {
                String resultCode = this.payload;
                if (PhoneAuthPlugin.isSuccessCode(resultCode)) {
                    plugin.finishAuth(null, null);
                } else if ("700002".equals(resultCode)) {
                    ConsentView view = plugin.agreementView;
                    if (view != null && (!view.consentCheckBox.isChecked() || !plugin.authHelper.queryCheckBoxIsChecked())) {
                        plugin.agreementView.showConsentToast();
                    }
                }
            }
            break;
        }
        default: {
            String resultJson = this.payload;
            PhoneAuthPlugin plugin = this.flow;
            if (plugin.pendingResult != null && generation == plugin.sequence) {
                try {
                    JSONObject response = new JSONObject(resultJson);
                    String code = response.optString("code");
                    // 600000 is tested before isSuccessCode, so this branch, with its consent and
                    // token checks, always handles that code.
                    if ("600000".equals(code)) {
                        ConsentView v = plugin.agreementView;
                        if (v != null && v.consentCheckBox.isChecked() && plugin.authHelper.queryCheckBoxIsChecked()) {
                            Object value = response.opt("token");
                            String token = value instanceof String ? (String) value : "";
                            // The token must be 16 to 6000 characters of printable ASCII with no
                            // spaces. A missing or non-String token becomes "" and fails, as does
                            // a 15-character one.
                            if (token.length() < 16 || token.length() > 6000 || !token.matches("[\\x21-\\x7e]+")) {
                                plugin.finishAuth("failed", null);
                            } else {
                                plugin.finishAuth(null, Collections.singletonMap("token", token));
                            }
                        } else {
                            // Without both consents, the loading indicator is hidden and the flow
                            // stays pending instead of finishing.
                            plugin.authHelper.hideLoginLoading();
                            ConsentView view = plugin.agreementView;
                            if (view != null) {
                                view.showConsentToast();
                            }
                        }
                    } else if (PhoneAuthPlugin.isSuccessCode(code)) {
                        plugin.finishAuth(null, null);
                    } else if ("600001".equals(code) || "600024".equals(code) || "600022".equals(code) || code.startsWith("700")) {
                        // Ignored.
                    } else if ("600015".equals(code)) {
                        // The codes listed just above, and any code starting with 700, leave
                        // pendingResult set. A missing code reads as "" and falls through to the
                        // later branches.
                        plugin.finishAuth("timeout", null);
                    } else {
                        plugin.finishAuth("failed", null);
                    }
                } catch (Exception e) {
                    // A payload that is not valid JSON ends the flow as "failed".
                    plugin.finishAuth("failed", null);
                }
            }
            break;
        }
        }
    }
}
