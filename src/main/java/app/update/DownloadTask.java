/*
 * Runs one of two update jobs off the UI thread and hands the outcome back to it: mode 0
 * re-verifies the already downloaded APK, and any other mode downloads and verifies a fresh one.
 * The outcome travels in a Kotlin ObjectRef whose element stays null on success and otherwise
 * holds an error code string, which the UI-thread runnable reads to answer the Flutter callback.
 * The shared cancelled flag is passed to each step so that a cancellation can stop the work.
 */
package app.update;

import app.webview.DispatchTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadTask implements Runnable {
    public final int mode;
    public final AppUpdater downloader;
    public final DownloadInfo info;
    public final AtomicBoolean cancelled;
    public final io.flutter.plugin.common.MethodChannel.Result callback;

    public DownloadTask(AppUpdater downloader, DownloadInfo info, AtomicBoolean cancelled, io.flutter.plugin.common.MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.downloader = downloader;
        this.info = info;
        this.cancelled = cancelled;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppUpdater d0 = this.downloader;
                DownloadInfo i0 = this.info;
                AtomicBoolean c0 = this.cancelled;
                io.flutter.plugin.common.MethodChannel.Result cb0 = this.callback;
                // ref.element stays null unless verification throws.
                kotlin.jvm.internal.Ref.ObjectRef ref = new kotlin.jvm.internal.Ref.ObjectRef();
                try {
                    d0.verifyFile(d0.apkFile, i0, c0);
                } catch (Exception e0) {
                    UpdateException upd0 = null;
                    if (e0 instanceof UpdateException) {
                        upd0 = (UpdateException) e0;
                    }
                    // Falls back to a generic code when the failure is not an UpdateException or
                    // carries no code.
                    String msg0 = "update_verification_failed";
                    if (upd0 != null && upd0.errorCode != null) {
                        msg0 = upd0.errorCode;
                    }
                    ref.element = msg0;
                }
                d0.activity.runOnUiThread(new DispatchTask(d0, cb0, c0, ref, 2));
                return;
            default:
                AppUpdater d1 = this.downloader;
                DownloadInfo i1 = this.info;
                AtomicBoolean c1 = this.cancelled;
                io.flutter.plugin.common.MethodChannel.Result cb1 = this.callback;
                kotlin.jvm.internal.Ref.ObjectRef ref1 = new kotlin.jvm.internal.Ref.ObjectRef();
                try {
                    // The directory is created only when missing; if that fails, the run aborts
                    // with a download error.
                    if (!d1.updateDir.isDirectory() && !d1.updateDir.mkdirs()) {
                        throw new UpdateException("update_download_failed");
                    }
                    // Files left by an earlier attempt are removed so the new download starts
                    // empty.
                    d1.partFile.delete();
                    d1.apkFile.delete();
                    // Try the fixed download address first, then fall back to the URL from the update info.
                    try {
                        d1.download(i1, c1, new URL("https://updates.example/apk/update.apk"), true);
                        d1.verifyFile(d1.partFile, i1, c1);
                    } catch (Exception e1) {
                        HttpURLConnection conn = d1.connection;
                        if (conn != null) {
                            conn.disconnect();
                        }
                        d1.connection = null;
                        d1.checkCancelled(c1);
                        d1.partFile.delete();
                        d1.download(i1, c1, i1.url, false);
                        d1.verifyFile(d1.partFile, i1, c1);
                    }
                    d1.checkCancelled(c1);
                    // Only a verified partial file is promoted to the final APK name.
                    if (!d1.partFile.renameTo(d1.apkFile)) {
                        throw new UpdateException("update_download_failed");
                    }
                } catch (Exception e2) {
                    String msg1 = "update_download_failed";
                    // Cancellation, from the shared flag or the updater, takes precedence over any
                    // error code, so a cancelled run reports update_cancelled even if it also
                    // failed.
                    if (c1.get() || d1.cancelled) {
                        msg1 = "update_cancelled";
                    } else if (e2 instanceof UpdateException) {
                        UpdateException upd1 = (UpdateException) e2;
                        if (upd1.errorCode != null) {
                            msg1 = upd1.errorCode;
                        }
                    }
                    ref1.element = msg1;
                    // A failed run leaves no APK behind.
                    d1.apkFile.delete();
                } finally {
                    // Runs on every path: the connection is closed and the partial file removed,
                    // which after a successful rename no longer exists.
                    HttpURLConnection conn = d1.connection;
                    if (conn != null) {
                        conn.disconnect();
                    }
                    d1.connection = null;
                    d1.partFile.delete();
                }
                d1.activity.runOnUiThread(new PendingCallback(d1, cb1, c1, ref1, i1, 0));
                return;
        }
    }
}
