package app.update;

import callback.ResultListener;
import util.StringFormat;

import java.util.LinkedHashSet;

/**
 * Posted when NSD could not start discovery. The search ends with a message carrying the platform
 * error code, and the set collected so far is passed along.
 */
public final class DiscoveryFailedTask implements Runnable {
    public final int errorCode;
    public final J3.l_2 state;
    public final NsdDiscovery host;
    public final J3.m_2 first;
    public final J3.m_2 second;
    public final ResultListener listener;
    public final LinkedHashSet services;

    public DiscoveryFailedTask(int errorCode, J3.l_2 state, NsdDiscovery host, J3.m_2 first, J3.m_2 second, ResultListener listener, LinkedHashSet services) {
        this.errorCode = errorCode;
        this.state = state;
        this.host = host;
        this.first = first;
        this.second = second;
        this.listener = listener;
        this.services = services;
    }

    @Override
    public final void run() {
        String ec = StringFormat.format(errorCode, "Unable to search the local network (", ")");
        NsdDiscovery.stopSearch(state, host, first, second, listener, services, ec);
    }
}
