/*
 * The app's one activity. It owns the method channels for app updates, the resource folder, app
 * settings and local-network discovery, and adds the phone sign-in plugin to the engine. Folder
 * picks come back through onActivityResult and are copied on the single-thread executor.
 */
package com.fafanfang.pokerlight

import android.content.Intent
import app.login.consent.PhoneAuthPlugin
import app.update.AppUpdater
import app.update.NsdDiscovery
import app.update.PackageTask
import app.update.ResourceCallHandler
import app.update.ResourceDirectory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tasks.TaskRunnable

/**
 * One worker thread, so folder copies submitted from onActivityResult run in order, one at a time,
 * off the UI thread; TaskRunnable hands each outcome back through runOnUiThread.
 */
class MainActivity : FlutterActivity() {
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Built on first access rather than together with the activity.
     */
    @JvmField internal val resourceDirectory = lazy { ResourceDirectory(this) }
    /**
     * Result of the outstanding folder pick. onActivityResult takes it and clears it before
     * answering, so a stored result is answered at most once on that path; while it is null, a
     * folder activity result is ignored.
     */
    @JvmField var pendingFolderResult: MethodChannel.Result? = null
    /**
     * Only an activity result with this request code is handled as a folder pick; any other code
     * stops right after super.
     */
    @JvmField val folderRequestCode = 4101
    private lateinit var appUpdater: AppUpdater
    private lateinit var discovery: NsdDiscovery

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        appUpdater = AppUpdater(this, messenger)
        MethodChannel(messenger, "pokerlight/resource_directory").setMethodCallHandler(ResourceCallHandler(this, 0))
        MethodChannel(messenger, "pokerlight/app_settings").setMethodCallHandler(ResourceCallHandler(this, 1))
        discovery = NsdDiscovery(this)
        // Only search starts a discovery; every other method on this channel answers
        // notImplemented.
        MethodChannel(messenger, "pokerlight/local_discovery").setMethodCallHandler { call, result ->
            if (call.method == "search") discovery.search(result) else result.notImplemented()
        }
        flutterEngine.plugins.add(PhoneAuthPlugin())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != folderRequestCode) return
        val result = pendingFolderResult ?: return
        pendingFolderResult = null
        val treeUri = data?.data
        // A cancelled pick answers null.
        if (resultCode != RESULT_OK || treeUri == null) return result.success(null)
        // A chosen folder is handed to PackageTask on the executor; its return value, or a
        // resource_failed error, answers the stored result.
        executor.execute(TaskRunnable(PackageTask(this, treeUri, data, 0), this, result, 6))
    }

    override fun onDestroy() {
        // The download is cancelled and the latest discovery search is ended before super;
        // cancelHook stays null until a search has run, hence the ?. call.
        appUpdater.cancel()
        discovery.cancelHook?.invoke()
        super.onDestroy()
    }
}
