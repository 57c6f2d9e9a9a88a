package app.webview;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers the wrapped result with notImplemented when run. The kind is carried for the poster.
 */
public final class ListenerTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public ListenerTask(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.notImplemented();
    }
}
