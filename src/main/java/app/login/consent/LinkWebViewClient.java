/*
 * Decides navigation inside the WebView by mode. Mode 0 cancels any URL whose scheme is not https
 * and lets https load normally. Any other mode calls loadUrl with the request's URL and returns
 * false.
 */
package app.login.consent;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LinkWebViewClient extends WebViewClient {
    public final int mode;

    public LinkWebViewClient(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (mode) {
        case 0:
            return !"https".equals(request.getUrl().getScheme());
        default:
            view.loadUrl(request.getUrl().toString());
            return false;
        }
    }
}
