package app.webview;

import app.task.CallbackTask;

import android.os.Handler;
import android.os.Looper;

import app.callback.ResultListener;

import app.channel.MethodResult;

import app.internal.NullChecks;

/**
 * MethodResult that posts every reply to the main thread, so it may be called from any thread. The
 * reply runs later, not during the call, and mode picks which task carries it.
 */
public final class MainThreadResult implements MethodResult {

    public final int mode;
    public final Handler handler;
    public final ResultListener channel;

    public MainThreadResult(ResultListener channel, int mode) {
        this.mode = mode;
        this.channel = channel;
        // The handler is bound to the main looper, so the constructor need not run on the main
        // thread.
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
                Runnable cb = new CallbackTask(this, 3);
                handler.post(cb);
                return;
        }
    }

    @Override
    public final void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        switch (mode) {
            case 0:
                Runnable errTask = new DispatchTask(this, errorCode, errorMessage, errorDetails, 0);
                handler.post(errTask);
                return;
            default:
                // Outside mode 0, a null errorCode fails on the caller's thread before anything is
                // posted.
                NullChecks.checkNotNull(errorCode, "errorCode");
                Runnable errWrapper = new DispatchTask(this, errorCode, errorMessage, errorDetails, 1);
                handler.post(errWrapper);
                return;
        }
    }

    @Override
    public final void success(final Object result) {
        switch (mode) {
            case 0:
                Runnable okTask = new ResultTask(this, 0, result);
                handler.post(okTask);
                return;
            default:
                Runnable callbackTask = new ResultTask(this, 2, result);
                handler.post(callbackTask);
                return;
        }
    }
}
