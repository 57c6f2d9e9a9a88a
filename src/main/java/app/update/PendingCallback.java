package app.update;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import app.webview.ApiRegistrar;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import bridge.ClientApi;
import bridge.InstanceManager;
import bridge.ReplyCallback;
import bridge.ReplyHandler;
import bridge.WebViewClientBridge;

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
        WebViewClientBridge api;
        WebView view;
        switch (this.mode) {
            case 0:
                AppUpdater d0 = (AppUpdater) this.first;
                plugin.ResultListener cb0 = (plugin.ResultListener) this.second;
                AtomicBoolean c0 = (AtomicBoolean) this.third;
                runtime.ResultHolder ref0 = (runtime.ResultHolder) this.fourth;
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
                    if (ref0.value != null) {
                        cb0.error((String) ref0.value, "App update download failed", null);
                        return;
                    } else {
                        // pendingInfo is set only when the download succeeded.
                        d0.pendingInfo = i0;
                        cb0.success(collect.Maps.singleEntryMap(new tuples.Pair("ready", Boolean.TRUE)));
                        return;
                    }
                }
            case 1:
                runtime.SearchState rn = (runtime.SearchState) this.first;
                runtime.SearchState ru = (runtime.SearchState) this.second;
                ArrayDeque host = (ArrayDeque) this.third;
                NsdDiscovery gaos = (NsdDiscovery) this.fourth;
                LinkedHashSet liter = (LinkedHashSet) this.fifth;
                // rn is reset first. The search continues only while ru is false.
                rn.value = false;
                if (!ru.value) {
                    NsdDiscovery.continueSearch(ru, rn, gaos, host, liter);
                }
                return;
            case 2:
                api = (WebViewClientBridge) this.first;
                view = (WebView) this.second;
                String gen = (String) this.third;
                String gg = (String) this.fourth;
                String g1 = (String) this.fifth;
                ClientApi ms0 = api.clientApi;
                functions.ReplyAction lh = new functions.ReplyAction(13);
                ms0.getClass();
                // The fourth slot is not null-checked and may be null.
                runtime.NullChecks.checkNotNull(view, "viewArg");
                runtime.NullChecks.checkNotNull(gen, "realmArg");
                runtime.NullChecks.checkNotNull(g1, "argsArg");
                ApiRegistrar ds0 = ms0.registrar;
                ds0.getClass();
                InstanceManager gth = (InstanceManager) ds0.instanceManager;
                // If api is not in the instance manager, nothing is sent over the channel.
                if (!gth.containsInstance(api)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                channel.Messenger str0 = (channel.Messenger) ds0.messenger;
                channel.Codec title0 = ds0.codec();
                // The argument list order must match the order the receiving channel reads.
                new NsdDiscovery(str0, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", title0).send(collect.Lists.listOf(new Object[]{api, view, gen, gg, g1}), new ReplyCallback(lh, 23));
                return;
            default:
                api = (WebViewClientBridge) this.first;
                view = (WebView) this.second;
                HttpAuthHandler hah = (HttpAuthHandler) this.third;
                String hgg = (String) this.fourth;
                String rg1 = (String) this.fifth;
                ClientApi ms1 = api.clientApi;
                functions.ReplyAction lh1 = new functions.ReplyAction(13);
                ms1.getClass();
                runtime.NullChecks.checkNotNull(view, "webViewArg");
                runtime.NullChecks.checkNotNull(hah, "handlerArg");
                // Host and realm must be non-null here, unlike the optional value in the login
                // case.
                runtime.NullChecks.checkNotNull(hgg, "hostArg");
                runtime.NullChecks.checkNotNull(rg1, "realmArg");
                ApiRegistrar ds1 = ms1.registrar;
                ds1.getClass();
                InstanceManager gth1 = (InstanceManager) ds1.instanceManager;
                if (!gth1.containsInstance(api)) {
                    com.google.crypto.tink.shaded.protobuf.e_2.q("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                channel.Messenger str1 = (channel.Messenger) ds1.messenger;
                channel.Codec title1 = ds1.codec();
                new NsdDiscovery(str1, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", title1).send(collect.Lists.listOf(new Object[]{api, view, hah, hgg, rg1}), new ReplyHandler(lh1, 0));
                return;
        }
    }
}
