/*
 * Runnable whose five untyped slots are read according to mode, so each caller must pass objects
 * in the order its branch casts them. Mode 0 delivers a finished update download to its Flutter
 * result on the UI thread, and mode 1 resumes a network service search. Mode 2 forwards a WebView
 * login request, and any other mode an HTTP auth request, to Dart over a pigeon
 * BasicMessageChannel. A slot of the wrong type fails with ClassCastException when the task runs.
 */
package app.update;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import app.webview.ApiContext;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.webkit.WebViewClientFlutterApi;
import app.webkit.InstanceManager;
import app.webkit.ReplyCallback;
import app.webkit.ReplyConsumer;
import app.webkit.WebViewClientImpl;

public final class PendingCallback implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public PendingCallback(Object first, Object second, Object third, Object fourth, Object fifth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        WebViewClientImpl api;
        WebView view;
        switch (this.mode) {
            case 0:
                AppUpdater d0 = (AppUpdater) this.first;
                io.flutter.plugin.common.MethodChannel.Result cb0 = (io.flutter.plugin.common.MethodChannel.Result) this.second;
                AtomicBoolean c0 = (AtomicBoolean) this.third;
                kotlin.jvm.internal.Ref.ObjectRef ref0 = (kotlin.jvm.internal.Ref.ObjectRef) this.fourth;
                DownloadInfo i0 = (DownloadInfo) this.fifth;
                // The result is dropped when the updater was cancelled or a newer request replaced
                // pendingCallback, so a stale download never answers a different call.
                if (d0.cancelled || d0.pendingCallback != cb0) return;
                // Pending state is cleared before replying so that a new request can start.
                d0.pendingCallback = null;
                d0.cancelFlag = null;
                // Cancellation wins over a recorded error; a null ref0.element means success.
                if (c0.get()) {
                    cb0.error("update_cancelled", "Update cancelled", null);
                    return;
                } else {
                    if (ref0.element != null) {
                        cb0.error((String) ref0.element, "App update download failed", null);
                        return;
                    } else {
                        // The info is kept for a later step, and Dart receives a map with ready
                        // set to true.
                        d0.pendingInfo = i0;
                        cb0.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("ready", Boolean.TRUE)));
                        return;
                    }
                }
            case 1: {
                // The slots must hold the two flags, the queue, the discovery host and the address
                // set, in that order.
                kotlin.jvm.internal.Ref.BooleanRef flag = (kotlin.jvm.internal.Ref.BooleanRef) this.first;
                kotlin.jvm.internal.Ref.BooleanRef state = (kotlin.jvm.internal.Ref.BooleanRef) this.second;
                ArrayDeque queue = (ArrayDeque) this.third;
                NsdDiscovery host = (NsdDiscovery) this.fourth;
                LinkedHashSet addresses = (LinkedHashSet) this.fifth;
                // flag is reset first. The search continues only while state is false.
                flag.element = false;
                if (!state.element) {
                    NsdDiscovery.continueSearch(state, flag, host, queue, addresses);
                }
                return;
            }
            case 2: {
                api = (WebViewClientImpl) this.first;
                view = (WebView) this.second;
                String realm = (String) this.third;
                String account = (String) this.fourth;
                String args = (String) this.fifth;
                WebViewClientFlutterApi flutterApi = api.flutterApi;
                app.function.ReplyCollector channelReply = new app.function.ReplyCollector(13);
                flutterApi.getClass();
                // account is not null-checked, so only it may be null; the other arguments fail
                // fast before anything is sent.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "viewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(realm, "realmArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(args, "argsArg");
                ApiContext apiContext = flutterApi.apiContext;
                apiContext.getClass();
                InstanceManager instanceManager = apiContext.instanceManager;
                // An api object unknown to the instance manager cannot be referenced on the Dart
                // side, so a missing-instance error is reported and nothing is sent.
                if (!instanceManager.containsInstance(api)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                io.flutter.plugin.common.BinaryMessenger messenger = apiContext.messenger;
                io.flutter.plugin.common.MessageCodec codec = apiContext.codec();
                // The list order must match what the Dart handler for this channel name expects;
                // the reply goes to a ReplyCallback wrapping the collector.
                new io.flutter.plugin.common.BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", codec).send(kotlin.collections.CollectionsKt.listOf(new Object[]{api, view, realm, account, args}), new ReplyCallback(channelReply, 23));
                return;
            }
            default: {
                api = (WebViewClientImpl) this.first;
                view = (WebView) this.second;
                HttpAuthHandler handler = (HttpAuthHandler) this.third;
                String host = (String) this.fourth;
                String realm = (String) this.fifth;
                WebViewClientFlutterApi flutterApi = api.flutterApi;
                app.function.ReplyCollector channelReply = new app.function.ReplyCollector(13);
                flutterApi.getClass();
                // In this branch all four arguments are required.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "webViewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(handler, "handlerArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "hostArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(realm, "realmArg");
                ApiContext apiContext = flutterApi.apiContext;
                apiContext.getClass();
                InstanceManager instanceManager = apiContext.instanceManager;
                if (!instanceManager.containsInstance(api)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                io.flutter.plugin.common.BinaryMessenger messenger = apiContext.messenger;
                io.flutter.plugin.common.MessageCodec codec = apiContext.codec();
                // Same flow as the login branch, with handler, host and realm in that order and a
                // ReplyConsumer for the answer.
                new io.flutter.plugin.common.BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", codec).send(kotlin.collections.CollectionsKt.listOf(new Object[]{api, view, handler, host, realm}), new ReplyConsumer(channelReply, 0));
                return;
            }
        }
    }
}
