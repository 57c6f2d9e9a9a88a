/*
 * Runnable that delivers a stored value to a Flutter method-channel result: kind 0 reports it as
 * success, and any other kind hands the result and value to a library handler's static method.
 */
package app.update;

import com.antonkarpenko.ffmpegkit.FFmpegKitFlutterMethodResultHandler;

import io.flutter.plugin.common.MethodChannel;

public final class ResultReplier implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public ResultReplier(MethodChannel.Result result, Object value, int kind) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                result.success(value);
                break;
            default:
                FFmpegKitFlutterMethodResultHandler.c(result, value);
                break;
        }
    }
}
