/*
 * Builds the consent row of a login screen: a checkbox with custom on/off icons beside text whose
 * agreement and privacy labels are AgreementSpans. Every string comes from a caller-supplied map
 * through lookup, with built-in English or Chinese fallbacks. The checkbox listener and
 * updateAccessibility keep the clickable view that shows the login label hidden from accessibility
 * services while consent is unchecked. agreementDialog records the one agreement page that may be
 * open.
 */
package app.login.consent;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

public final class ConsentView extends RelativeLayout {
    public final CheckBox consentCheckBox;
    public final boolean english;
    public final Map strings;
    public final Button loginButton;
    /**
     * Label text used by updateAccessibility to locate the visible login control.
     */
    public final String buttonLabel;
    /**
     * Non-null only while an agreement dialog is showing; AgreementSpan sets it and the dismiss
     * listener clears it.
     */
    public Dialog agreementDialog;
    /**
     * Caches the result of the label search; once found, it is not searched for again.
     */
    public View anchorView;

    public ConsentView(Context ctx, boolean isEnglish, Map lang, int accentColor, int bodyColor, BitmapDrawable offIcon, BitmapDrawable onIcon) {
        super(ctx);
        this.english = isEnglish;
        this.strings = lang;
        String login = lookup("login", isEnglish ? "Sign in with this number" : "本机号码一键登录", lang);
        this.buttonLabel = login;
        CheckBox box = new CheckBox(ctx);
        this.consentCheckBox = box;
        // A generated id lets the description be placed RIGHT_OF the checkbox.
        box.setId(View.generateViewId());
        StateListDrawable icon = new StateListDrawable();
        icon.addState(new int[]{android.R.attr.state_checked}, onIcon);
        // The empty state set matches every state, and StateListDrawable uses the first match, so
        // this entry must follow the checked one.
        icon.addState(new int[]{}, offIcon);
        // Clearing the tint keeps the supplied bitmaps in their own colors.
        box.setButtonTintList(null);
        box.setButtonDrawable(icon);
        box.setBackgroundColor(Color.TRANSPARENT);
        box.setPadding(0, 0, 0, 0);
        box.setMinWidth(0);
        box.setMinHeight(0);
        box.setChecked(false);
        box.setContentDescription(lookup("consentLabel", isEnglish ? "Agree to PokerLight User Agreement and Privacy Policy" : "同意 PokerLight 用户协议和隐私政策", lang));
        LayoutParams checkParams = new LayoutParams(dpToPx(24.0F), dpToPx(24.0F));
        checkParams.leftMargin = dpToPx(5.0F);
        checkParams.rightMargin = dpToPx(5.0F);
        checkParams.addRule(ALIGN_PARENT_TOP);
        addView(box, checkParams);
        String agreement = lookup("agreement", isEnglish ? "User Agreement" : "《用户协议》", lang);
        String privacy = lookup("privacy", isEnglish ? "Privacy Policy" : "《隐私政策》", lang);
        // Each span is placed at the first occurrence of its label, so an appConsent override must
        // still contain both the agreement and privacy labels.
        String intro = lookup("appConsent", isEnglish ? "I have read and agree to PokerLight " + agreement + " and " + privacy + ". New numbers will be registered automatically." : "我已阅读并同意 PokerLight " + agreement + "和" + privacy + "，未注册的手机号将自动注册。", lang);
        String language = isEnglish ? "en" : "cn";
        SpannableString text = new SpannableString(intro);
        String agreementUrl = "https://legal.example/pokerlight/user/user-" + language + ".html?source=app";
        int agreementIndex = text.toString().indexOf(agreement);
        text.setSpan(new AgreementSpan(this, agreement, agreementUrl, accentColor), agreementIndex, agreementIndex + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String privacyUrl = "https://legal.example/pokerlight/privacy/privacy-" + language + ".html?source=app";
        int privacyIndex = text.toString().indexOf(privacy);
        text.setSpan(new AgreementSpan(this, privacy, privacyUrl, accentColor), privacyIndex, privacyIndex + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView description = new TextView(ctx);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
        description.setTextColor(bodyColor);
        description.setIncludeFontPadding(true);
        description.setLineSpacing((float) dpToPx(4.0F), 1.0F);
        description.setText(text);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        LayoutParams descriptionParams = new LayoutParams(-1, -2);
        descriptionParams.addRule(RIGHT_OF, box.getId());
        descriptionParams.addRule(ALIGN_PARENT_TOP);
        addView(description, descriptionParams);
        // The login button is transparent and carries the label only as its content description;
        // it is not added to this layout.
        this.loginButton = new Button(ctx);
        loginButton.setBackgroundColor(Color.TRANSPARENT);
        loginButton.setContentDescription(login);
        box.setOnCheckedChangeListener(new ConsentCheckListener(this));
    }

    /**
     * Returns the map's value only when it is a non-empty String; a missing key, a non-String or
     * "" yields the fallback, so {back: ""} gives "Back".
     */
    public static String lookup(String key, String fallback, Map values) {
        Object value = values.get(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : fallback;
    }

    /**
     * Rounds to the nearest pixel: 24dp at density 2.75 gives 66px, and 5dp at 1.5 gives 8, since
     * 7.5 rounds up.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * this.getResources().getDisplayMetrics().density);
    }

    public final void showConsentToast() {
        // Shown by LoginResultTask when a result arrives without both checkboxes ticked.
        Toast.makeText(this.getContext(), lookup("consentRequired", this.english ? "Please select both the carrier and PokerLight agreements before signing in." : "请分别勾选运营商协议和 PokerLight 用户协议、隐私政策后登录。", this.strings), Toast.LENGTH_LONG).show();
    }

    // Finds the clickable view showing the login label and hides it from accessibility until consent is checked.
    public final void updateAccessibility() {
        // The search runs only while anchorView is unset and loginButton has a View parent; a
        // failed search leaves the field null, so a later call tries again.
        if (this.anchorView == null && this.loginButton.getParent() instanceof View) {
            ArrayList<View> matches = new ArrayList<>();
            ((View) this.loginButton.getParent()).findViewsWithText(matches, this.buttonLabel, View.FIND_VIEWS_WITH_TEXT);
            for (View candidate : matches) {
                if (candidate == this.loginButton) continue;
                // Climbs from each match, other than loginButton itself, to its nearest clickable
                // ancestor, stopping at the top of the tree.
                while (!candidate.isClickable() && candidate.getParent() instanceof View) {
                    candidate = (View) candidate.getParent();
                }
                // The shared parent itself is rejected, so a clickable container holding the whole
                // screen is never hidden.
                if (candidate.isClickable() && candidate != this.loginButton.getParent()) {
                    this.anchorView = candidate;
                    break;
                }
            }
        }
        if (this.anchorView != null) {
            // NO_HIDE_DESCENDANTS hides the control and its whole subtree from accessibility
            // services; checking the box restores AUTO.
            this.anchorView.setImportantForAccessibility(this.consentCheckBox.isChecked() ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }
}
