/*
 * Receives NsdManager discovery callbacks for one search and forwards the two that matter to
 * host.handler as tasks: a found service becomes a ServiceFoundTask and a failed start becomes a
 * DiscoveryFailedTask. The listener holds the same shared references as those tasks, so all posted
 * work reads and changes one set of state. These references are the stop state, the resolve flag,
 * the name and address sets, the pending queue, and the result with its two holders. The other
 * callbacks only check their argument.
 */
package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdDiscovery host;
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final kotlin.jvm.internal.Ref.ObjectRef first;
    public final kotlin.jvm.internal.Ref.ObjectRef second;
    public final Result result;
    public final LinkedHashSet addresses;
    /**
     * Names of services already seen; ServiceFoundTask uses this set to skip duplicates and to cap
     * how many services are queued.
     */
    public final LinkedHashSet serviceNames;
    public final ArrayDeque queue;
    public final kotlin.jvm.internal.Ref.BooleanRef flag;

    public NsdDiscoveryListener(NsdDiscovery host, kotlin.jvm.internal.Ref.BooleanRef state, kotlin.jvm.internal.Ref.ObjectRef first, kotlin.jvm.internal.Ref.ObjectRef second, Result result, LinkedHashSet addresses, LinkedHashSet serviceNames, ArrayDeque queue, kotlin.jvm.internal.Ref.BooleanRef flag) {
        this.host = host;
        this.state = state;
        this.first = first;
        this.second = second;
        this.result = result;
        this.addresses = addresses;
        this.serviceNames = serviceNames;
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
        // Nothing is decided here; the stop state, the name cap and duplicates are checked only
        // when the task runs from the handler.
        host.handler.post(new ServiceFoundTask(state, serviceNames, info, queue, flag, host, addresses));
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
    }

    @Override
    public final void onStartDiscoveryFailed(String type, int errorCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
        // Only this failure ends the search; a failed stop or a lost service is ignored.
        host.handler.post(new DiscoveryFailedTask(errorCode, state, host, first, second, result, addresses));
    }

    @Override
    public final void onStopDiscoveryFailed(String type, int errorCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
    }
}
