/*
 * Receives the outcome of resolving one queued service and hands it to host.handler. A success
 * becomes a ResolveTask in its resolved-service mode, carrying the info. A failure becomes a
 * PendingCallback built from the same shared flag, state, queue and address set.
 */
package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final NsdDiscovery host;
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final kotlin.jvm.internal.Ref.BooleanRef flag;
    public final ArrayDeque queue;
    public final LinkedHashSet addresses;

    public ServiceResolveListener(kotlin.jvm.internal.Ref.BooleanRef flag, kotlin.jvm.internal.Ref.BooleanRef state, NsdDiscovery host, ArrayDeque queue, LinkedHashSet addresses) {
        this.host = host;
        this.state = state;
        this.flag = flag;
        this.queue = queue;
        this.addresses = addresses;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        // The failing service info and the error code are not passed on; only the shared
        // references go to the callback.
        host.handler.post(new PendingCallback(flag, state, queue, host, addresses, 1));
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        host.handler.post(new ResolveTask(state, info, flag, addresses, queue, host));
    }
}
