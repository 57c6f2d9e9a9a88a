/*
 * Colors a clickable stretch of the consent text and, when it is tapped, opens a dialog with a
 * back bar above a WebView that loads the span's URL. The host Activity is found by climbing the
 * view tree. The open dialog is stored in the ConsentView's agreementDialog field, so only one can
 * be open at a time. WebViewDismissListener destroys the WebView and clears that field when the
 * dialog closes.
 */
package app.login.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public final class AgreementSpan extends ClickableSpan {
    public final ConsentView consentView;

    public final String title;
    public final String url;
    /**
     * One color serves both the link text and the back button's text.
     */
    public final int color;

    public AgreementSpan(ConsentView consentView, String title, String url, int color) {
        this.consentView = consentView;
        this.title = title;
        this.url = url;
        this.color = color;
    }

    @Override
    public final void onClick(View widget) {
        ConsentView view = this.consentView;
        String openTitle = this.title;
        String openUrl = this.url;
        ViewParent parent = view.getParent();
        Activity activity = null;
        // Walk up the view tree until a parent's context unwraps to an Activity.
        search:
        while (parent instanceof View) {
            Context context = ((View) parent).getContext();
            while (true) {
                if (context instanceof ContextWrapper) {
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                        break search;
                    } else {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                } else {
                    // A context that is not a ContextWrapper, null included, ends unwrapping for
                    // this parent and moves the search one level up. When the parents run out,
                    // activity stays null and the tap is ignored.
                    parent = parent.getParent();
                    break;
                }
            }
        }
        // A non-null agreementDialog means a page is already showing, so repeated taps don't stack
        // dialogs; the field is cleared only on dismiss.
        if (activity != null && !activity.isFinishing() && view.agreementDialog == null) {
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            Button backButton = new Button(activity);
            // With English fallbacks and no "back" override this reads "‹ Back  ·  User
            // Agreement".
            backButton.setText("‹ " + view.lookup("back", view.english ? "Back" : "返回", view.strings) + "  ·  " + openTitle);
            backButton.setAllCaps(false);
            backButton.setTextColor(AgreementSpan.this.color);
            backButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            backButton.setBackgroundColor(0xFFF3F5F7);
            backButton.setOnClickListener(new DialogDismissClickListener(dialog));
            // -1 is MATCH_PARENT. The bar is 56dp tall, and the WebView below it, with height 0
            // and weight 1, takes all the remaining height.
            content.addView(backButton, new LinearLayout.LayoutParams(-1, view.dpToPx(56.0F)));
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Mode 0 lets only https navigations load inside this WebView.
            webView.setWebViewClient(new LinkWebViewClient(0));
            content.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            dialog.setContentView(content);
            dialog.setOnDismissListener(new WebViewDismissListener(view, webView));
            view.agreementDialog = dialog;
            dialog.show();
            // Loading starts only after the dialog is registered and shown, so the dismiss
            // listener can stop and destroy the WebView at any point.
            webView.loadUrl(openUrl);
        }
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        // Drawn in the span's color without the default link underline.
        paint.setColor(AgreementSpan.this.color);
        paint.setUnderlineText(false);
    }
}
