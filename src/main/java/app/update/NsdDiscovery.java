package app.update;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Searches the local network for the app's DNS-SD service and answers the IPv4 addresses found
 * once the timeout ends the search. All search state is touched on the handler's main thread.
 */
public final class NsdDiscovery {
    public static final String SERVICE_TYPE = "_pokerlight._tcp";
    public static final long TIMEOUT_MS = 3_000L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NsdManager nsdManager;
    /** Ends the latest search with "Discovery cancelled"; the activity runs it when it closes. */
    public Function0 cancelHook;

    public NsdDiscovery(Context context) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void search(MethodChannel.Result result) {
        Ref.BooleanRef state = new Ref.BooleanRef();
        Ref.BooleanRef flag = new Ref.BooleanRef();
        Ref.ObjectRef first = new Ref.ObjectRef();
        Ref.ObjectRef second = new Ref.ObjectRef();
        LinkedHashSet addresses = new LinkedHashSet();
        LinkedHashSet names = new LinkedHashSet();
        ArrayDeque queue = new ArrayDeque();
        first.element = new NsdDiscoveryListener(this, state, first, second, result, addresses, names, queue, flag);
        second.element = new ResolveTask(state, this, first, second, result, addresses);
        cancelHook = new CancelTask(state, this, first, second, result, addresses);
        handler.postDelayed((Runnable) second.element, TIMEOUT_MS);
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, (NsdManager.DiscoveryListener) first.element);
    }

    /** Resolves the next queued service, one at a time, until the search has ended. */
    public static void continueSearch(Ref.BooleanRef state, Ref.BooleanRef flag, NsdDiscovery host, ArrayDeque queue, LinkedHashSet addresses) {
        if (state.element || flag.element) return;
        NsdServiceInfo next = (NsdServiceInfo) queue.poll();
        if (next == null) return;
        flag.element = true;
        host.nsdManager.resolveService(next, new ServiceResolveListener(flag, state, host, queue, addresses));
    }

    /** Ends the search once: answers the addresses, or with a message the discovery_failed error. */
    public static void stopSearch(Ref.BooleanRef state, NsdDiscovery host, Ref.ObjectRef first, Ref.ObjectRef second, MethodChannel.Result result, LinkedHashSet addresses, String message) {
        if (state.element) return;
        state.element = true;
        host.handler.removeCallbacks((Runnable) second.element);
        try {
            host.nsdManager.stopServiceDiscovery((NsdManager.DiscoveryListener) first.element);
        } catch (IllegalArgumentException notRegistered) {
            // A listener whose discovery failed to start was never registered.
        }
        if (message == null) result.success(new ArrayList(addresses));
        else result.error("discovery_failed", message, new ArrayList(addresses));
    }
}
