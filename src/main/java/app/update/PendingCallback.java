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

/**
 * The five Object slots change type with mode, and each case casts them in constructor order, so
 * call sites must pass them in that order. Mode 0 answers an update request, mode 1 steps a
 * search, mode 2 forwards a login request, and any other mode forwards an HTTP auth request.
 */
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
                // A stale result is ignored when the updater was cancelled or another callback has
                // replaced cb0; this run then answers nothing.
                if (d0.cancelled || d0.pendingCallback != cb0) return;
                d0.pendingCallback = null;
                d0.cancelFlag = null;
                // The cancel flag is checked before the stored error, so a cancelled download
                // reports "update_cancelled" even if it also recorded an error.
                if (c0.get()) {
                    cb0.error("update_cancelled", "Update cancelled", null);
                    return;
                } else {
                    if (ref0.element != null) {
                        cb0.error((String) ref0.element, "App update download failed", null);
                        return;
                    } else {
                        // pendingInfo is set only when the download succeeded.
                        d0.pendingInfo = i0;
                        cb0.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("ready", Boolean.TRUE)));
                        return;
                    }
                }
            case 1:
                kotlin.jvm.internal.Ref.BooleanRef rn = (kotlin.jvm.internal.Ref.BooleanRef) this.first;
                kotlin.jvm.internal.Ref.BooleanRef ru = (kotlin.jvm.internal.Ref.BooleanRef) this.second;
                ArrayDeque host = (ArrayDeque) this.third;
                NsdDiscovery gaos = (NsdDiscovery) this.fourth;
                LinkedHashSet liter = (LinkedHashSet) this.fifth;
                // rn is reset first. The search continues only while ru is false.
                rn.element = false;
                if (!ru.element) {
                    NsdDiscovery.continueSearch(ru, rn, gaos, host, liter);
                }
                return;
            case 2:
                api = (WebViewClientImpl) this.first;
                view = (WebView) this.second;
                String gen = (String) this.third;
                String gg = (String) this.fourth;
                String g1 = (String) this.fifth;
                WebViewClientFlutterApi ms0 = api.flutterApi;
                app.function.ReplyCollector lh = new app.function.ReplyCollector(13);
                ms0.getClass();
                // The fourth slot is not null-checked and may be null.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "viewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gen, "realmArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(g1, "argsArg");
                ApiContext ds0 = ms0.apiContext;
                ds0.getClass();
                InstanceManager gth = (InstanceManager) ds0.instanceManager;
                // If api is not in the instance manager, nothing is sent over the channel.
                if (!gth.containsInstance(api)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                io.flutter.plugin.common.BinaryMessenger str0 = (io.flutter.plugin.common.BinaryMessenger) ds0.messenger;
                io.flutter.plugin.common.MessageCodec title0 = ds0.codec();
                // The argument list order must match the order the receiving channel reads.
                new io.flutter.plugin.common.BasicMessageChannel(str0, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", title0).send(kotlin.collections.CollectionsKt.listOf(new Object[]{api, view, gen, gg, g1}), new ReplyCallback(lh, 23));
                return;
            default:
                api = (WebViewClientImpl) this.first;
                view = (WebView) this.second;
                HttpAuthHandler hah = (HttpAuthHandler) this.third;
                String hgg = (String) this.fourth;
                String rg1 = (String) this.fifth;
                WebViewClientFlutterApi ms1 = api.flutterApi;
                app.function.ReplyCollector lh1 = new app.function.ReplyCollector(13);
                ms1.getClass();
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "webViewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hah, "handlerArg");
                // Host and realm must be non-null here, unlike the optional value in the login
                // case.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hgg, "hostArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rg1, "realmArg");
                ApiContext ds1 = ms1.apiContext;
                ds1.getClass();
                InstanceManager gth1 = (InstanceManager) ds1.instanceManager;
                if (!gth1.containsInstance(api)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                io.flutter.plugin.common.BinaryMessenger str1 = (io.flutter.plugin.common.BinaryMessenger) ds1.messenger;
                io.flutter.plugin.common.MessageCodec title1 = ds1.codec();
                new io.flutter.plugin.common.BasicMessageChannel(str1, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", title1).send(kotlin.collections.CollectionsKt.listOf(new Object[]{api, view, hah, hgg, rg1}), new ReplyConsumer(lh1, 0));
                return;
        }
    }
}
