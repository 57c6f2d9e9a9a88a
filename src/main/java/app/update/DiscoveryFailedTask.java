/*
 * Ends the search when discovery cannot start. run builds a failure message from the error code
 * and calls NsdDiscovery.stopSearch with the shared state, the two ObjectRef holders, the result
 * and the address set, so this failure takes the same stop path as the other endings.
 */
package app.update;

import io.flutter.plugin.common.MethodChannel.Result;
import util.StringFormat;

import java.util.LinkedHashSet;

public final class DiscoveryFailedTask implements Runnable {
    public final int errorCode;
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final NsdDiscovery host;
    public final kotlin.jvm.internal.Ref.ObjectRef first;
    public final kotlin.jvm.internal.Ref.ObjectRef second;
    public final Result result;
    public final LinkedHashSet addresses;

    public DiscoveryFailedTask(int errorCode, kotlin.jvm.internal.Ref.BooleanRef state, NsdDiscovery host, kotlin.jvm.internal.Ref.ObjectRef first, kotlin.jvm.internal.Ref.ObjectRef second, Result result, LinkedHashSet addresses) {
        this.errorCode = errorCode;
        this.state = state;
        this.host = host;
        this.first = first;
        this.second = second;
        this.result = result;
        this.addresses = addresses;
    }

    @Override
    public final void run() {
        // The error code is passed to StringFormat.format together with the two text fragments
        // that surround it in the failure text.
        String message = StringFormat.format(errorCode, "Unable to search the local network (", ")");
        NsdDiscovery.stopSearch(state, host, first, second, result, addresses, message);
    }
}
