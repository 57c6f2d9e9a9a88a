package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import callback.ResultListener;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * NsdManager calls these methods off the host handler's thread. Work is posted to host.handler so
 * the tasks touch the shared state, sets and queue on that one thread.
 */
public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdDiscovery host;
    public final J3.l_2 state;
    public final J3.m_2 first;
    public final J3.m_2 second;
    public final ResultListener listener;
    public final LinkedHashSet services;
    public final LinkedHashSet addresses;
    public final ArrayDeque queue;
    public final J3.l_2 flag;

    public NsdDiscoveryListener(NsdDiscovery host, J3.l_2 state, J3.m_2 first, J3.m_2 second, ResultListener listener, LinkedHashSet services, LinkedHashSet addresses, ArrayDeque queue, J3.l_2 flag) {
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
        J3.i_2.e(type, "type");
    }

    @Override
    public final void onDiscoveryStopped(String type) {
        J3.i_2.e(type, "type");
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        J3.i_2.e(info, "info");
        NsdDiscovery host = this.host;
        ((Handler) host.handler).post(new ServiceFoundTask(state, addresses, info, queue, flag, host, services));
    }

    /**
     * Lost services are ignored, so an entry already queued or collected stays.
     */
    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        J3.i_2.e(info, "info");
    }

    @Override
    public final void onStartDiscoveryFailed(String type, int errorCode) {
        J3.i_2.e(type, "type");
        NsdDiscovery host = this.host;
        ((Handler) host.handler).post(new DiscoveryFailedTask(errorCode, state, host, first, second, listener, services));
    }

    @Override
    public final void onStopDiscoveryFailed(String type, int errorCode) {
        J3.i_2.e(type, "type");
    }
}
