package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final NsdDiscovery host;
    public final J3.l_2 state;
    public final J3.l_2 flag;
    public final ArrayDeque queue;
    public final LinkedHashSet addresses;

    public ServiceResolveListener(J3.l_2 state, J3.l_2 flag, NsdDiscovery host, ArrayDeque queue, LinkedHashSet addresses) {
        this.host = host;
        this.state = state;
        this.flag = flag;
        this.queue = queue;
        this.addresses = addresses;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        J3.i_2.e(info, "info");
        NsdDiscovery host = this.host;
        ((Handler) host.handler).post(new PendingCallback(state, flag, queue, host, addresses, 1));
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo info) {
        J3.i_2.e(info, "info");
        NsdDiscovery host = this.host;
        ((Handler) host.handler).post(new ResolveTask(flag, info, state, addresses, queue, host));
    }
}
