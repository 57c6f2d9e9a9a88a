/*
 * Runs one of two jobs on the handler, chosen by which constructor set classId. With classId 1 it
 * takes a resolved service, keeps the service's address if it qualifies, and calls continueSearch
 * for the next queued service. With classId 0 it calls stopSearch with no message. The untyped
 * fields info, flag and queue hold different references in each mode and are cast back in run.
 */
package app.update;

import android.net.nsd.NsdServiceInfo;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;

public final class ResolveTask implements Runnable {
    public final Object queue;
    public final LinkedHashSet addresses;
    public final Object info;
    public final Serializable flag;
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final NsdDiscovery host;
    /**
     * Set only by the constructors: 1 for a resolve result, 0 for ending the search.
     */
    public final int classId;

    public ResolveTask(kotlin.jvm.internal.Ref.BooleanRef state, NsdServiceInfo nsdServiceInfo, kotlin.jvm.internal.Ref.BooleanRef flag, LinkedHashSet addresses, ArrayDeque queue, NsdDiscovery host) {
        classId = 1;
        this.state = state;
        this.info = nsdServiceInfo;
        this.flag = flag;
        this.addresses = addresses;
        this.queue = queue;
        this.host = host;
    }

    /**
     * In this mode info carries the progress holder, flag carries the output holder and queue
     * carries the Result, matching the casts in the classId 0 branch.
     */
    public ResolveTask(kotlin.jvm.internal.Ref.BooleanRef state, NsdDiscovery host, kotlin.jvm.internal.Ref.ObjectRef progress, kotlin.jvm.internal.Ref.ObjectRef output, Result result, LinkedHashSet addresses) {
        classId = 0;
        this.state = state;
        this.host = host;
        this.info = progress;
        this.flag = output;
        this.queue = result;
        this.addresses = addresses;
    }

    @Override
    public final void run() {
        // classId 1 handles a resolved service, classId 0 ends the search
        if (classId != 0) {
            NsdServiceInfo info = (NsdServiceInfo) this.info;
            kotlin.jvm.internal.Ref.BooleanRef flag = (kotlin.jvm.internal.Ref.BooleanRef) this.flag;
            ArrayDeque queue = (ArrayDeque) this.queue;
            kotlin.jvm.internal.Ref.BooleanRef state = this.state;
            // Once state.element is set, a late resolve result is dropped and the search is not
            // continued.
            if (state.element == false) {
                // only IPv4 hosts on port 14877 are collected
                if (info.getPort() == 14877 && info.getHost() instanceof Inet4Address) {
                    InetAddress inetAddress = info.getHost();
                    if (inetAddress != null) {
                        String hostAddress = inetAddress.getHostAddress();
                        if (hostAddress != null) {
                            // The set keeps insertion order and drops repeats, so two services
                            // that resolve to the same IPv4 address add one entry. An IPv6 host on
                            // port 14877 adds none but still clears flag below.
                            this.addresses.add(hostAddress);
                        }
                    }
                }
                // Cleared whether or not the host was kept, so continueSearch runs after every
                // resolve result that arrives before state.element is set.
                flag.element = false;
                NsdDiscovery.continueSearch(state, flag, this.host, queue, this.addresses);
            }
        } else {
            kotlin.jvm.internal.Ref.BooleanRef state = this.state;
            NsdDiscovery host = this.host;
            kotlin.jvm.internal.Ref.ObjectRef progress = (kotlin.jvm.internal.Ref.ObjectRef) this.info;
            kotlin.jvm.internal.Ref.ObjectRef output = (kotlin.jvm.internal.Ref.ObjectRef) this.flag;
            Result result = (Result) this.queue;
            LinkedHashSet addresses = this.addresses;
            // A null message is passed here, where the cancel and discovery-failure paths pass
            // text.
            NsdDiscovery.stopSearch(state, host, progress, output, result, addresses, null);
        }
    }
}
