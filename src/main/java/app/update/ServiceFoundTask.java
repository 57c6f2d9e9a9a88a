/*
 * Queues a newly found service for resolving and calls NsdDiscovery.continueSearch. Nothing
 * happens if the search has stopped, if 32 names are already recorded, or if the name was seen
 * before.
 */
package app.update;

import android.net.nsd.NsdServiceInfo;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

public final class ServiceFoundTask implements Runnable {
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final LinkedHashSet serviceNames;
    public final NsdServiceInfo info;
    public final ArrayDeque queue;
    public final kotlin.jvm.internal.Ref.BooleanRef flag;
    public final NsdDiscovery host;
    public final LinkedHashSet addresses;

    public ServiceFoundTask(kotlin.jvm.internal.Ref.BooleanRef state, LinkedHashSet serviceNames, NsdServiceInfo info, ArrayDeque queue, kotlin.jvm.internal.Ref.BooleanRef flag, NsdDiscovery host, LinkedHashSet addresses) {
        this.state = state;
        this.serviceNames = serviceNames;
        this.info = info;
        this.queue = queue;
        this.flag = flag;
        this.host = host;
        this.addresses = addresses;
    }

    @Override
    public final void run() {
        kotlin.jvm.internal.Ref.BooleanRef state = this.state;
        // at most 32 distinct services are queued
        if (!state.element && serviceNames.size() < 32) {
            // Once 32 names are stored, a 33rd distinct service is ignored and never enters the
            // queue.
            NsdServiceInfo info = this.info;
            String serviceName = info.getServiceName();
            // Throws if the platform returns a null service name, before the name reaches the name
            // set.
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(serviceName, "getServiceName(...)");
            // add returns false for a repeated name, so a service reported twice is queued once
            // and the second report triggers no continueSearch.
            if (serviceNames.add(serviceName)) {
                ArrayDeque queue = this.queue;
                queue.add(info);
                NsdDiscovery.continueSearch(state, flag, host, queue, addresses);
            }
        }
    }
}
