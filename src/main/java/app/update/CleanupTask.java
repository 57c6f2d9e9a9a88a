/*
 * Runnable that deletes an updater's partial and finished download files.
 */
package app.update;

public final class CleanupTask implements Runnable {
    public final int variant;
    public final AppUpdater downloader;

    public CleanupTask(AppUpdater downloader, int variant) {
        this.variant = variant;
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        // Both branches perform the same two deletions, whatever value variant holds.
        switch (this.variant) {
            case 0:
                AppUpdater d0 = this.downloader;
                d0.partFile.delete();
                d0.apkFile.delete();
                return;
            default:
                AppUpdater d1 = this.downloader;
                d1.partFile.delete();
                d1.apkFile.delete();
                return;
        }
    }
}
