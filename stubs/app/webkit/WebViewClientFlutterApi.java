/*
 * Stand-in for webview_flutter_android's WebViewClient Flutter API (third-party plugin piece): the
 * context its messages to Dart go through.
 */
package app.webkit;

import app.webview.ApiContext;

public final class WebViewClientFlutterApi {
    public final ApiContext apiContext;

    public WebViewClientFlutterApi(ApiContext apiContext) {
        this.apiContext = apiContext;
    }
}
