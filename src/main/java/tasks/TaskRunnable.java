/*
 * Adapts a Function0 for MainActivity's executor: the work runs on the worker thread that calls
 * run, and only the answer crosses back through runOnUiThread. The kind field is stored, but run
 * does not read it.
 */
package tasks;

import app.update.ResultReplier;
import app.webview.DispatchTask;

import com.fafanfang.pokerlight.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

/**
 * Runs a task on the executor's thread and answers its value, or its failure as resource_failed,
 * on the UI thread.
 */
public final class TaskRunnable implements Runnable {
    public final Function0 task;
    public final MainActivity activity;
    public final MethodChannel.Result result;
    public final int kind;

    public TaskRunnable(Function0 task, MainActivity activity, MethodChannel.Result result, int kind) {
        this.task = task;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        Object value;
        try {
            value = task.invoke();
        } catch (Throwable throwable) {
            activity.runOnUiThread(new DispatchTask(result, "resource_failed", throwable, null, 3));
            return;
        }
        // Reached only when invoke returned, so each run answers the result once.
        activity.runOnUiThread(new ResultReplier(result, value, 0));
    }
}
