/*
 * Answers Flutter method-channel calls on behalf of the main activity, with kind choosing the
 * channel. Kind 0 serves resource calls: choose opens the system folder picker and parks the
 * channel result on the activity until the picker answers. Refresh, publish and delete become a
 * PackageTask run on the activity's executor, which replies later. Any other kind handles only
 * openSettings, opening this app's system details page; unknown methods get notImplemented.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;

import com.fafanfang.pokerlight.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import tasks.TaskRunnable;

public final class ResourceCallHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public ResourceCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 0: {
                switch (call.method) {
                    case "choose":
                        // Only one picker may be open, because the activity holds a single pending
                        // result; a second call fails at once instead of replacing the first
                        // caller's result.
                        if (activity.pendingFolderResult != null) {
                            result.error("picker_busy", "A folder picker is already open", null);
                            break;
                        }
                        // Stored before launching so the picker's answer can reach it; it is
                        // cleared again if the picker cannot be started.
                        activity.pendingFolderResult = result;
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // Requests read, write, persistable and prefix grants; the authorize
                            // step later rejects any returned intent lacking read or write.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            activity.startActivityForResult(intent, activity.folderRequestCode);
                        } catch (Exception error) {
                            activity.pendingFolderResult = null;
                            result.error("folder_picker_failed", error.getMessage(), null);
                        }
                        break;
                    case "refresh":
                    case "publish":
                    case "delete": {
                        String path = call.argument("path");
                        // A missing path argument is reported straight back, and no task is
                        // started.
                        if (path == null) {
                            result.error("invalid_path", "Missing resource path", null);
                        } else {
                            PackageTask task = new PackageTask(call, activity, path);
                            // The tree work runs on the activity's executor rather than inside
                            // this callback; TaskRunnable receives the channel result to answer
                            // with.
                            activity.executor.execute(new TaskRunnable(task, activity, result, 6));
                        }
                        break;
                    }
                    default:
                        result.notImplemented();
                        break;
                }
                break;
            }
            default: {
                if (call.method.equals("openSettings")) {
                    try {
                        // Opens the system details screen for this app's package; success is
                        // reported as soon as the activity starts, and any failure as
                        // settings_failed.
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
                        result.success(Boolean.TRUE);
                    } catch (Exception error) {
                        result.error("settings_failed", error.getMessage(), null);
                    }
                } else {
                    result.notImplemented();
                }
                break;
            }
        }
    }
}
