/*
 * Posts one download progress update, as a map with received and total byte counts, to the
 * updater's event sink.
 */
package app.update;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProgressNotifier implements Runnable {
    public final AtomicBoolean cancelled;
    public final AppUpdater downloader;
    public final long bytesReceived;
    public final long totalBytes;

    public ProgressNotifier(AppUpdater downloader, AtomicBoolean cancelled, long bytesReceived, long totalBytes) {
        this.downloader = downloader;
        this.cancelled = cancelled;
        this.bytesReceived = bytesReceived;
        this.totalBytes = totalBytes;
    }

    @Override
    public final void run() {
        AppUpdater d = this.downloader;
        AtomicBoolean c = this.cancelled;
        long r = this.bytesReceived;
        long t = this.totalBytes;
        // Progress after cancellation is dropped, and nothing is sent while no sink is attached.
        if (d.cancelled || c.get()) {
            return;
        }
        io.flutter.plugin.common.EventChannel.EventSink pr = d.eventSink;
        if (pr != null) {
            pr.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("received", r), new kotlin.Pair("total", t)}));
        }
    }
}
