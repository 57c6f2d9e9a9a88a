package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * NsdManager calls these methods off the host handler's thread. Work is posted to host.handler so
 * the tasks touch the shared state, sets and queue on that one thread.
 */
public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdDiscovery host;
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final kotlin.jvm.internal.Ref.ObjectRef first;
    public final kotlin.jvm.internal.Ref.ObjectRef second;
    public final Result listener;
    public final LinkedHashSet services;
    public final LinkedHashSet addresses;
    public final ArrayDeque queue;
    public final kotlin.jvm.internal.Ref.BooleanRef flag;

    public NsdDiscoveryListener(NsdDiscovery host, kotlin.jvm.internal.Ref.BooleanRef state, kotlin.jvm.internal.Ref.ObjectRef first, kotlin.jvm.internal.Ref.ObjectRef second, Result listener, LinkedHashSet services, LinkedHashSet addresses, ArrayDeque queue, kotlin.jvm.internal.Ref.BooleanRef flag) {
        this.host = host;
        this.state = state;
        this.first = first;
        this.second = second;
        this.listener = listener;
        this.services = services;
        this.addresses = addresses;
        this.queue = queue;
        this.flag = flag;
    }

    @Override
    public final void onDiscoveryStarted(String type) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
    }

    @Override
    public final void onDiscoveryStopped(String type) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        NsdDiscovery host = this.host;
        ((Handler) host.handler).post(new ServiceFoundTask(state, addresses, info, queue, flag, host, services));
    }

    /**
     * Lost services are ignored, so an entry already queued or collected stays.
     */
    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
    }

    @Override
    public final void onStartDiscoveryFailed(String type, int errorCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
        NsdDiscovery host = this.host;
        ((Handler) host.handler).post(new DiscoveryFailedTask(errorCode, state, host, first, second, listener, services));
    }

    @Override
    public final void onStopDiscoveryFailed(String type, int errorCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
    }
}
