package app.update;

import android.net.nsd.NsdServiceInfo;

import callback.ResultListener;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * Runnable with two modes chosen by classId. The untyped fields hold different types in each mode,
 * and run() casts them back to match the constructor that set them.
 */
public final class ResolveTask implements Runnable {
    public final Object queue;
    public final LinkedHashSet addresses;
    public final Object info;
    public final Serializable flag;
    public final J3.l_2 state;
    public final NsdDiscovery host;
    public final int classId;

    public ResolveTask(J3.l_2 state, NsdServiceInfo nsdServiceInfo, J3.l_2 flag, LinkedHashSet addresses, ArrayDeque queue, NsdDiscovery host) {
        classId = 1;
        this.state = state;
        this.info = nsdServiceInfo;
        this.flag = flag;
        this.addresses = addresses;
        this.queue = queue;
        this.host = host;
    }

    /**
     * In classId 0, progress is stored in info, output in flag and result in queue.
     */
    public ResolveTask(J3.l_2 state, NsdDiscovery host, J3.m_2 progress, J3.m_2 output, ResultListener result, LinkedHashSet addresses) {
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
            J3.l_2 flag = (J3.l_2) this.flag;
            ArrayDeque queue = (ArrayDeque) this.queue;
            J3.l_2 state = this.state;
            // Once state.a is set, a late resolve result is dropped and the search is not
            // continued.
            if (state.a == false) {
                // only IPv4 hosts on port 14877 are collected
                if (info.getPort() == 14877 && info.getHost() instanceof Inet4Address) {
                    InetAddress inetAddress = info.getHost();
                    if (inetAddress != null) {
                        String hostAddress = inetAddress.getHostAddress();
                        if (hostAddress != null) {
                            this.addresses.add(hostAddress);
                        }
                    }
                }
                // Cleared whether or not the host was kept, so continueSearch runs after every
                // resolve result that arrives before state.a is set.
                flag.a = false;
                NsdDiscovery.continueSearch(state, flag, this.host, queue, this.addresses);
            }
        } else {
            J3.l_2 state = this.state;
            NsdDiscovery host = this.host;
            J3.m_2 progress = (J3.m_2) this.info;
            J3.m_2 output = (J3.m_2) this.flag;
            ResultListener result = (ResultListener) this.queue;
            LinkedHashSet addresses = this.addresses;
            // Passes null as the message, where the cancel and failure paths pass text.
            NsdDiscovery.stopSearch(state, host, progress, output, result, addresses, null);
        }
    }
}
