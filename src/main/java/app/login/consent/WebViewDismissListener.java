/*
 * Cleans up after an agreement dialog closes by any route: stops and destroys its WebView, then
 * clears agreementDialog so the next tap on a link can open a fresh dialog.
 */
package app.login.consent;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;
    public final ConsentView consentView;

    public WebViewDismissListener(ConsentView consentView, WebView webView) {
        this.consentView = consentView;
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        ConsentView view = this.consentView;
        this.webView.stopLoading();
        this.webView.destroy();
        view.agreementDialog = null;
    }
}
