package app.update;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.LinkedHashSet;

/**
 * Cancel hook that ends the search with a fixed "Discovery cancelled" message. It passes the same
 * state, outputs, result and set as the other stop paths.
 */
public final class CancelTask implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final NsdDiscovery host;
    public final kotlin.jvm.internal.Ref.ObjectRef first;
    public final kotlin.jvm.internal.Ref.ObjectRef second;
    public final Result result;
    public final LinkedHashSet addresses;

    public CancelTask(kotlin.jvm.internal.Ref.BooleanRef state, NsdDiscovery host, kotlin.jvm.internal.Ref.ObjectRef first, kotlin.jvm.internal.Ref.ObjectRef second, Result result, LinkedHashSet addresses) {
        this.state = state;
        this.host = host;
        this.first = first;
        this.second = second;
        this.result = result;
        this.addresses = addresses;
    }

    @Override
    public final Object invoke() {
        NsdDiscovery.stopSearch(state, host, first, second, result, addresses, "Discovery cancelled");
        return kotlin.Unit.INSTANCE;
    }
}
