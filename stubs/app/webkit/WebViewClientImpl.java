/*
 * Stand-in for webview_flutter_android's WebViewClient (third-party plugin piece): a WebViewClient
 * that hands each callback to the app's own forwarding code on the main thread.
 */
package app.webkit;

import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.update.PendingCallback;
import app.webview.DispatchTask;

/**
 * Only these six callbacks are forwarded. Page start and finish, URL overrides and the rest fall
 * to WebViewClient's defaults, whereas the plugin forwards those to Dart as well.
 */
public class WebViewClientImpl extends WebViewClient {
    public final WebViewClientFlutterApi flutterApi;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebViewClientImpl(WebViewClientFlutterApi flutterApi) {
        this.flutterApi = flutterApi;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        mainHandler.post(new DispatchTask(this, view, dontResend, resend, 6));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        mainHandler.post(new DispatchTask(this, view, handler, error, 7));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        mainHandler.post(new DispatchTask(this, view, request, error, 8));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        mainHandler.post(new DispatchTask(this, view, request, errorResponse, 9));
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        mainHandler.post(new PendingCallback(this, view, realm, account, args, 2));
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        mainHandler.post(new PendingCallback(this, view, handler, host, realm, 3));
    }
}
