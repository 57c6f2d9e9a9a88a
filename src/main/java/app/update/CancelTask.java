package app.update;

import callback.ResultListener;

import java.util.LinkedHashSet;

/**
 * Cancel hook that ends the search with a fixed "Discovery cancelled" message. It passes the same
 * state, outputs, listener and set as the other stop paths.
 */
public final class CancelTask implements I3.a_2 {
    public final J3.l_2 state;
    public final NsdDiscovery host;
    public final J3.m_2 first;
    public final J3.m_2 second;
    public final ResultListener listener;
    public final LinkedHashSet services;

    public CancelTask(J3.l_2 state, NsdDiscovery host, J3.m_2 first, J3.m_2 second, ResultListener listener, LinkedHashSet services) {
        this.state = state;
        this.host = host;
        this.first = first;
        this.second = second;
        this.listener = listener;
        this.services = services;
    }

    @Override
    public final Object b() {
        NsdDiscovery.stopSearch(state, host, first, second, listener, services, "Discovery cancelled");
        return w3.h.a;
    }
}
