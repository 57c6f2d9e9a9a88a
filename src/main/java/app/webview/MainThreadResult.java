/*
 * Wraps a MethodChannel.Result and answers each call by posting a task to a main-looper Handler,
 * so no reply reaches the wrapped result during the call. Errors are carried by DispatchTask,
 * success by ResultReplier and notImplemented by ListenerTask, each given the task type chosen
 * from mode.
 */
package app.webview;

import app.update.ResultReplier;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result that posts every reply to the main thread, so it may be called from any thread. The
 * reply runs later, not during the call, and mode picks which task carries it.
 */
public final class MainThreadResult implements MethodChannel.Result {

    public final int mode;
    public final Handler handler;
    /**
     * The wrapped result is reached only from the posted tasks; for errors, DispatchTask reads it
     * back through this object.
     */
    public final Result channel;

    public MainThreadResult(Result channel, int mode) {
        this.mode = mode;
        this.channel = channel;
        // The handler is bound to the main looper whatever thread constructs this object.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void notImplemented() {
        switch (mode) {
            case 0:
                Runnable notifyTask = new ListenerTask(this.channel, 0);
                handler.post(notifyTask);
                return;
            default:
                Runnable cb = new ListenerTask(channel, 3);
                handler.post(cb);
                return;
        }
    }

    @Override
    public final void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        switch (mode) {
            case 0:
                // DispatchTask cases 0 and 1 run the same code, so once posted an error is
                // delivered the same way in both modes.
                Runnable errTask = new DispatchTask(this, errorCode, errorMessage, errorDetails, 0);
                handler.post(errTask);
                return;
            default:
                // Only modes other than 0 reject a null errorCode, and this throws on the caller's
                // thread before anything is posted.
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Runnable errWrapper = new DispatchTask(this, errorCode, errorMessage, errorDetails, 1);
                handler.post(errWrapper);
                return;
        }
    }

    @Override
    public final void success(final Object result) {
        switch (mode) {
            case 0:
                // Both branches post ResultReplier with type 0, so mode makes no difference to
                // success.
                Runnable okTask = new ResultReplier(channel, result, 0);
                handler.post(okTask);
                return;
            default:
                Runnable callbackTask = new ResultReplier(channel, result, 0);
                handler.post(callbackTask);
                return;
        }
    }
}
