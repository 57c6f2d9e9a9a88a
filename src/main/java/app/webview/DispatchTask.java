/*
 * Runnable that carries one deferred action, picked by taskType, together with up to four untyped
 * arguments whose meaning depends on that action. Cases 0 and 1 deliver an error to the Result
 * wrapped by a MainThreadResult, and case 2 finishes an app update by opening the system package
 * installer. Cases 3 to 5 report an error on a Result. Case 6 and above forward a WebViewClient
 * callback as a message on a BasicMessageChannel. The constructor only stores the references, and
 * run casts them according to taskType.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.update.AppUpdater;
import io.flutter.plugin.common.BasicMessageChannel;

import com.antonkarpenko.ffmpegkit.FFmpegKitFlutterMethodResultHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.function.ReplyCollector;

import app.content.FileUris;

import app.webkit.ReplyCallback;
import app.webkit.ReplyConsumer;
import app.webkit.WebViewClientFlutterApi;
import app.webkit.WebViewClientImpl;

import kotlin.collections.CollectionsKt;

public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run; any value other than 0 to 8 falls to default, the HTTP error
     * callback.
     */
    public final int taskType;
    /**
     * The four slots have no fixed type; each case in run casts them as it needs, so pairing a
     * taskType with the wrong arguments fails with ClassCastException only when the task runs.
     */
    public final Object t;    // first
    public final Object u;    // second
    public final Object v;    // third
    public final Object w;    // fourth

    /**
     * Only stores references; nothing is checked or read until run, which for tasks posted by
     * MainThreadResult happens later on the main looper.
     */
    public DispatchTask(Object t, Object u, Object v, Object w, int taskType) {
        this.taskType = taskType;
        this.t = t;
        this.u = u;
        this.v = v;
        this.w = w;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            // Cases 0 and 1 run the same code; MainThreadResult.error posts one or the other by
            // its mode, and both hand the error to the wrapped channel on the thread running this
            // task.
            case 0: {
                MainThreadResult self = (MainThreadResult) t;
                String errorCode = (String) u, errorMessage = (String) v;
                Object errorDetails = w;
                self.channel.error(errorCode, errorMessage, errorDetails);
                return;
            }
            case 1: {
                MainThreadResult self = (MainThreadResult) t;
                String errorCode = (String) u, errorMessage = (String) v;
                Object errorDetails = w;
                self.channel.error(errorCode, errorMessage, errorDetails);
                return;
            }
            case 2: {
                AppUpdater self = (AppUpdater) t;
                Result result = (Result) u;
                AtomicBoolean cancelled = (AtomicBoolean) v;
                Ref.ObjectRef holder = (Ref.ObjectRef) w;
                // A cancelled updater, or a pendingCallback that is no longer this result, makes
                // the task stale, so it returns without replying to result.
                if (self.cancelled) return;
                if (self.pendingCallback != result) return;
                // Clearing both fields before any reply marks this request as handled, so another
                // task carrying the same result now fails the pendingCallback check above and
                // returns.
                self.pendingCallback = null;
                self.cancelFlag = null;
                // Cancellation is tested before holder, so a cancelled request reports
                // update_cancelled even if holder also carries a code.
                if (cancelled.get()) {
                    result.error("update_cancelled", "Update cancelled", null);
                    return;
                }
                // A non-null holder element becomes the error code itself, with a fixed message.
                if (holder.element != null) {
                    result.error((String) holder.element, "Invalid update package", null);
                    return;
                }
                if (!self.activity.hasWindowFocus() || self.activity.isFinishing()) {
                    // The installer is only opened while the activity is in the foreground.
                    result.error("update_deferred", "Waiting for foreground", null);
                    return;
                }
                try {
                    // The content Uri uses an authority formed from the package name followed by
                    // .app_updates, so the file provider entry must use that same authority.
                    Uri uri = FileUris.getUriForFile(self.activity,
                        self.activity.getPackageName() + ".app_updates", self.apkFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content Uri without access to the
                    // app's own files.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    self.activity.startActivity(intent);
                    // success(true) reports only that the installer activity was started, not that
                    // installation took place.
                    result.success(true);
                } catch (ActivityNotFoundException ignored) {
                    // Both failures reply with the same code; only the message tells a missing
                    // installer apart from any other exception raised while building or starting
                    // the intent.
                    result.error("update_installer_unavailable", "No system installer available", null);
                } catch (Exception e) {
                    result.error("update_installer_unavailable", "Cannot open system installer", null);
                }
                return;
            }
            case 3: {
                Result self = (Result) t;
                String errorCode = (String) u;
                Throwable throwable = (Throwable) v;
                Object details = w;
                // Only the throwable's message is sent, and a throwable without one gives a null
                // message.
                self.error(errorCode, throwable.getMessage(), details);
                return;
            }
            // Differs from case 5 only in passing the four values to a static helper instead of
            // calling error on the result.
            case 4: {
                Result self = (Result) t;
                String errorCode = (String) u;
                String errorMessage = (String) v;
                Object errorDetails = w;
                FFmpegKitFlutterMethodResultHandler.b(self, errorCode, errorMessage, errorDetails);
                return;
            }
            case 5: {
                Result self = (Result) t;
                String errorCode = (String) u, errorMessage = (String) v;
                Object errorDetails = w;
                self.error(errorCode, errorMessage, errorDetails);
                return;
            }
            // Cases 6 through default share one pattern: check that the three arguments are
            // non-null, confirm this WebViewClientImpl is held by the instance manager, then send
            // it and the three arguments as a four-element list on a channel named after the
            // callback.
            case 6: {
                WebViewClientImpl self = (WebViewClientImpl) t;
                WebView viewArg = (WebView) u;
                Message dontResendArg = (Message) v, resendArg = (Message) w;
                WebViewClientFlutterApi self2 = self.flutterApi;
                // channelReply is created before the checks, so it is dropped unused when an
                // argument is null or the instance is missing.
                ReplyCollector channelReply = new ReplyCollector(13);
                // getClass() on self2 throws NullPointerException if flutterApi is null, before
                // any argument check runs.
                self2.getClass();
                // checkNotNullParameter throws if an argument is null, so the task stops before
                // anything is sent.
                Intrinsics.checkNotNullParameter(viewArg, "viewArg");
                Intrinsics.checkNotNullParameter(dontResendArg, "dontResendArg");
                Intrinsics.checkNotNullParameter(resendArg, "resendArg");
                ApiContext apiContext = self2.apiContext;
                // As with self2, this throws if apiContext is null.
                apiContext.getClass();
                // If self is not in the instance manager, the task passes a missing-instance-error
                // code and message to e_2.q and returns without sending anything on the channel.
                if (!apiContext.instanceManager.containsInstance(self)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error",
                            "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                            "");
                    return;
                }
                // A new BasicMessageChannel is built for every call from the shared messenger and
                // codec, and the reply goes to a ReplyCallback wrapping channelReply, tagged 1
                // here and 2 in the SSL case.
                new BasicMessageChannel(apiContext.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                        apiContext.codec())
                    .send(CollectionsKt.listOf(new Object[]{self, viewArg, dontResendArg, resendArg}),
                        new ReplyCallback(channelReply, 1));
                return;
            }
            case 7: {
                WebViewClientImpl self = (WebViewClientImpl) t;
                WebView viewArg = (WebView) u;
                SslErrorHandler handlerArg = (SslErrorHandler) v;
                SslError errorArg = (SslError) w;
                WebViewClientFlutterApi self2 = self.flutterApi;
                ReplyCollector channelReply = new ReplyCollector(13);
                self2.getClass();
                Intrinsics.checkNotNullParameter(viewArg, "viewArg");
                Intrinsics.checkNotNullParameter(handlerArg, "handlerArg");
                Intrinsics.checkNotNullParameter(errorArg, "errorArg");
                ApiContext apiContext = self2.apiContext;
                apiContext.getClass();
                // This task neither proceeds nor cancels handlerArg; it only passes the handler
                // along in the message.
                if (!apiContext.instanceManager.containsInstance(self)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                            "");
                    return;
                }
                new BasicMessageChannel(apiContext.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                        apiContext.codec())
                    .send(CollectionsKt.listOf(new Object[]{self, viewArg, handlerArg, errorArg}),
                        new ReplyCallback(channelReply, 2));
                return;
            }
            case 8: {
                WebViewClientImpl self = (WebViewClientImpl) t;
                WebView webViewArg = (WebView) u;
                WebResourceRequest requestArg = (WebResourceRequest) v;
                WebResourceError errorArg = (WebResourceError) w;
                WebViewClientFlutterApi self2 = self.flutterApi;
                ReplyCollector channelReply = new ReplyCollector(13);
                self2.getClass();
                Intrinsics.checkNotNullParameter(webViewArg, "webViewArg");
                Intrinsics.checkNotNullParameter(requestArg, "requestArg");
                Intrinsics.checkNotNullParameter(errorArg, "errorArg");
                ApiContext apiContext = self2.apiContext;
                apiContext.getClass();
                if (!apiContext.instanceManager.containsInstance(self)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                            "");
                    return;
                }
                // The two request cases reply through ReplyConsumer, tagged 28 here and 21 in
                // default, instead of through ReplyCallback.
                new BasicMessageChannel(apiContext.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                        apiContext.codec())
                    .send(CollectionsKt.listOf(new Object[]{self, webViewArg, requestArg, errorArg}),
                        new ReplyConsumer(channelReply, 28));
                return;
            }
            // Reached for taskType 9 and any other unmatched value, so the arguments are always
            // cast as an HTTP error callback's view, request and response.
            default: {
                WebViewClientImpl self = (WebViewClientImpl) t;
                WebView webViewArg = (WebView) u;
                WebResourceRequest requestArg = (WebResourceRequest) v;
                WebResourceResponse responseArg = (WebResourceResponse) w;
                WebViewClientFlutterApi self2 = self.flutterApi;
                ReplyCollector channelReply = new ReplyCollector(13);
                self2.getClass();
                Intrinsics.checkNotNullParameter(webViewArg, "webViewArg");
                Intrinsics.checkNotNullParameter(requestArg, "requestArg");
                Intrinsics.checkNotNullParameter(responseArg, "responseArg");
                ApiContext apiContext = self2.apiContext;
                apiContext.getClass();
                if (!apiContext.instanceManager.containsInstance(self)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                            "");
                    return;
                }
                new BasicMessageChannel(apiContext.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                        apiContext.codec())
                    .send(CollectionsKt.listOf(new Object[]{self, webViewArg, requestArg, responseArg}),
                        new ReplyConsumer(channelReply, 21));
                return;
            }
        }
    }
}
