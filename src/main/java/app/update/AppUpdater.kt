/*
 * Lets the Flutter side check, download and verify an app update APK through a method channel,
 * with progress sent on an event channel. prepare validates the request arguments and stores them,
 * and start requires that stored info and the install permission before it queues a download on a
 * single background thread. install, after a finished start, checks the APK again and opens the
 * system installer on it. Each download streams to a part file, checks size, SHA-256 and package
 * metadata, renames the file to the final APK, and answers the held callback on the UI thread.
 * cancel tears everything down and cannot be undone.
 */
package app.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.fafanfang.pokerlight.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

internal class AppUpdater(@JvmField val activity: MainActivity, messenger: BinaryMessenger) {
    private val updateChannel = MethodChannel(messenger, "pokerlight/app_updates")
    private val progressChannel = EventChannel(messenger, "pokerlight/app_updates/progress")
    /**
     * A single thread runs the startup cleanup and every download in order, so two runs never
     * write the part file at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @JvmField val updateDir = File(activity.cacheDir, "app-update")
    @JvmField val partFile = File(updateDir, "update.part")
    @JvmField val apkFile = File(updateDir, "update.apk")
    @JvmField var eventSink: EventChannel.EventSink? = null
    @JvmField var pendingCallback: MethodChannel.Result? = null
    /**
     * Token for one run: start and install each set a fresh one, and a finished run clears it to
     * null. checkCancelled and ProgressNotifier read the captured copy.
     */
    @JvmField var cancelFlag: AtomicBoolean? = null
    @JvmField var pendingInfo: DownloadInfo? = null
    /**
     * Volatile because the worker thread sets it while cancel, on the UI thread, disconnects it.
     */
    @Volatile @JvmField var connection: HttpsURLConnection? = null
    @Volatile @JvmField var cancelled = false

    init {
        // Queued first on the executor, so files left from an earlier session are removed before
        // any download can begin.
        executor.execute(CleanupTask(this, 0))
        progressChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
            override fun onCancel(arguments: Any?) { eventSink = null }
        })
        updateChannel.setMethodCallHandler { call, callback ->
            when (call.method) {
                "prepare" -> try { callback.success(prepare(call)) } catch (error: Throwable) {
                    // Any other Throwable from prepare, such as a missing required argument, is
                    // reported as update_invalid.
                    callback.error(if (error is UpdateException) error.errorCode else "update_invalid", "Invalid update request", null)
                }
                "start" -> try { start(callback) } catch (error: UpdateException) {
                    callback.error(error.errorCode, "Updater request rejected", null)
                } catch (_: Throwable) {
                    callback.error("update_invalid", "Invalid update request", null)
                }
                "install" -> install(callback)
                "openInstallSettings" -> openInstallSettings(callback)
                else -> callback.notImplemented()
            }
        }
    }

    /**
     * The cancelled flag makes later calls do nothing and makes checkCancelled fail on the worker,
     * while disconnecting unblocks a pending read. The held callback gets update_cancelled, and
     * both channels lose their handlers so no further calls arrive.
     */
    fun cancel() {
        if (cancelled) return
        cancelled = true
        cancelFlag?.set(true)
        connection?.disconnect()
        partFile.delete()
        pendingCallback?.error("update_cancelled", "Activity closed", null)
        pendingCallback = null; eventSink = null
        updateChannel.setMethodCallHandler(null); progressChannel.setStreamHandler(null)
        // This also interrupts the worker, and checkCancelled tests the interrupt flag.
        executor.shutdownNow()
    }

    private fun prepare(call: MethodCall): Map<String, Any> {
        val info = parseInfo(call)
        // -1 tells the caller that no size was given.
        val total = info.size ?: -1L
        pendingInfo = info
        return mapOf(
            "available" to true,
            "currentVersion" to packageInfo().versionName.orEmpty(),
            "targetVersion" to info.versionName,
            "fileSize" to total,
        )
    }

    private fun start(callback: MethodChannel.Result) {
        // Only one download may be awaited at a time, so a second start while a callback is held
        // is rejected.
        if (pendingCallback != null) throw UpdateException("update_busy")
        val info = pendingInfo ?: throw UpdateException("update_invalid")
        // On API 26 and later the app must already be allowed to install packages; the caller can
        // use openInstallSettings to ask for that.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) throw UpdateException("update_permission_required")
        val token = AtomicBoolean(false)
        cancelFlag = token
        pendingCallback = callback
        // The run gets the captured token rather than the field, so a later start with a new token
        // does not change this run's cancel check.
        executor.execute(DownloadTask(this, info, token, callback, 1))
    }

    private fun install(callback: MethodChannel.Result) {
        val info = pendingInfo
        // Needs the APK of a finished start, and no run still holding a callback.
        if (pendingCallback != null || info == null || !apkFile.isFile) {
            callback.error("update_invalid", "Download was not started", null)
            return
        }
        // The queued run checks the APK again and answers this callback once the installer opens.
        val token = AtomicBoolean(false)
        cancelFlag = token
        pendingCallback = callback
        executor.execute(DownloadTask(this, info, token, callback, 0))
    }

    private fun openInstallSettings(callback: MethodChannel.Result) {
        // Before API 26 there is no per-app setting, so it reports success without opening
        // anything.
        if (Build.VERSION.SDK_INT < 26) return callback.success(true)
        try {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            callback.success(true)
        } catch (_: Exception) { callback.error("update_settings_failed", "Cannot open install settings", null) }
    }

    private fun parseInfo(call: MethodCall): DownloadInfo {
        // A missing url becomes an empty string, which URL rejects, so both cases end as
        // update_invalid.
        val url = try { URL(call.argument<String>("url") ?: "") } catch (_: Exception) { throw UpdateException("update_invalid") }
        val hash = call.argument<String>("sha256")?.lowercase().orEmpty()
        // longValue accepts only Int or Long, since the channel codec may deliver either; a
        // missing buildNumber throws.
        val build = call.argument<Any>("buildNumber").longValue()
        val version = call.argument<String>("version") ?: ""
        val size = call.argument<Any>("size")?.longValue()
        // The path must hold a 64-hex-digit hash segment and end in an .apk name, and %2B is the
        // only percent escape allowed.
        val path = Regex("^/pokerlight/api/packages/([a-f0-9]{64})/(?:[A-Za-z0-9._-]|%2B)+\\.apk$").matchEntire(url.path)
        // Every condition must hold: HTTPS to one fixed host on the default port, no credentials,
        // query or fragment, a path hash equal to the lowercased sha256 argument, a build above
        // the installed one, a three-part dotted version of at most 80 characters, and an optional
        // size from 1 byte to 250 MiB (262,144,000 bytes).
        val valid = url.protocol == "https" && url.host == "downloads.example" && url.port in listOf(-1, 443) &&
            url.userInfo == null && url.query == null && url.ref == null && path != null &&
            Regex("[a-f0-9]{64}").matches(hash) && path.groupValues[1] == hash &&
            build > versionCode(packageInfo()) && version.length <= 80 &&
            Regex("\\d+\\.\\d+\\.\\d+(?:-[A-Za-z0-9.\\-]+)?").matches(version) &&
            (size == null || size in 1..250L * 1024 * 1024)
        if (!valid) throw UpdateException("update_invalid")
        return DownloadInfo(url, hash, build, version, size)
    }

    /**
     * The order is download, verify, then rename, so the final APK name only ever holds a file
     * that passed every check.
     */
    private fun runDownload(info: DownloadInfo, token: AtomicBoolean, url: URL, verify: Boolean) {
        try {
            updateDir.mkdirs()
            download(info, token, url, verify)
            verifyFile(partFile, info, token); checkCancelled(token)
            // Any old APK is removed first so the rename has a free target, and a failed delete or
            // rename counts as a verification failure.
            if (apkFile.exists() && !apkFile.delete() || !partFile.renameTo(apkFile)) throw UpdateException("update_verification_failed")
            activity.runOnUiThread {
                // After cancel the token is left as it is; otherwise it is dropped, so a later
                // install call is refused.
                if (!cancelled) cancelFlag = null
                pendingInfo = null
                val callback = pendingCallback ?: return@runOnUiThread
                pendingCallback = null
                if (!cancelled) callback.success(true)
            }
        } catch (error: Throwable) {
            // On any failure the part file is removed; an APK that an earlier run verified stays.
            partFile.delete()
            activity.runOnUiThread {
                // cancel has already answered the callback with update_cancelled, so nothing more
                // is sent.
                if (cancelled) return@runOnUiThread
                cancelFlag = null; pendingInfo = null
                pendingCallback?.error(if (error is UpdateException) error.errorCode else "update_download_failed", "Download failed", null)
                pendingCallback = null
            }
        }
    }

    fun download(info: DownloadInfo, token: AtomicBoolean, url: URL, verify: Boolean) {
        val started = SystemClock.elapsedRealtime()
        checkCancelled(token)
        val current = (url.openConnection() as HttpsURLConnection).also { connection = it }
        // Redirects are not followed, so only the validated URL is contacted, and identity
        // encoding keeps the content length equal to the bytes written to disk.
        current.instanceFollowRedirects = false; current.connectTimeout = 15_000; current.readTimeout = 20_000
        current.useCaches = false; current.setRequestProperty("Accept", "application/vnd.android.package-archive")
        current.setRequestProperty("Accept-Encoding", "identity")
        checkCancelled(token)
        // Reading responseCode sends the request, and any status other than 200 fails.
        if (current.responseCode != HttpURLConnection.HTTP_OK) throw UpdateException("update_download_failed")
        // With verify set (the fixed address) the hash header must equal the expected hash before the body is read.
        if (verify && current.getHeaderField("x-oss-meta-sha256") != info.hash) throw UpdateException("update_verification_failed")
        val length = current.contentLengthLong
        val size = info.size
        // A declared length over 250 MiB, or one that differs from the expected size, fails early;
        // an unknown length of -1 passes here and is checked while reading.
        if (length > 250L * 1024 * 1024 || (size != null && length > 0 && length != size)) throw UpdateException("update_verification_failed")
        // The progress total uses the expected size, then the declared length, else 0 for unknown.
        // For example, with no size and a length of -1 the total stays 0 until the end.
        var total = size ?: length.takeIf { it > 0L } ?: 0L
        activity.runOnUiThread(ProgressNotifier(this, token, 0L, total))
        val written = current.inputStream.use { input ->
            FileOutputStream(partFile).buffered(256 * 1024).use { output ->
                val buffer = ByteArray(64 * 1024)
                var received = 0L; var lastProgress = 0L
                while (true) {
                    checkCancelled(token)
                    // The whole download is capped at 15 minutes from entry, measured on the
                    // monotonic clock.
                    if ((SystemClock.elapsedRealtime() - started) > 15 * 60 * 1_000L) throw UpdateException("update_download_failed")
                    val read = input.read(buffer)
                    if (read < 0) break
                    received += read
                    // Stops as soon as the bytes read pass the cap or the expected size, before
                    // the extra bytes are written.
                    if (received > 250L * 1024 * 1024 || (size != null && received > size)) throw UpdateException("update_verification_failed")
                    output.write(buffer, 0, read)
                    val now = SystemClock.elapsedRealtime()
                    // Progress events are limited to about one every 150 ms, and because
                    // lastProgress starts at 0 the first chunk always reports.
                    if (now - lastProgress >= 150L) { activity.runOnUiThread(ProgressNotifier(this, token, received, total)); lastProgress = now }
                }
                received
            }
        }
        // An empty body, or a byte count that differs from a known total, fails. With an unknown
        // total, the written count becomes the total for the final event.
        if (written == 0L || (total > 0 && written != total)) throw UpdateException("update_verification_failed")
        total = if (total > 0) total else written
        activity.runOnUiThread(ProgressNotifier(this, token, written, total))
    }

    fun verifyFile(file: File, info: DownloadInfo, token: AtomicBoolean) {
        checkCancelled(token)
        require(file.isFile && file.length() in 1..250L * 1024 * 1024) { throw UpdateException("update_verification_failed") }
        info.size?.let { if (file.length() != it) throw UpdateException("update_verification_failed") }
        // Hashes the file again from disk in 64 KiB chunks, checks for cancel between reads, and
        // formats the result as 64 lowercase hex digits to compare with the stored hash.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) { checkCancelled(token); val n = input.read(buffer); if (n < 0) break; update(buffer, 0, n) }
            }
        }.digest().joinToString("") { "%02x".format(it) }
        if (digest != info.hash) throw UpdateException("update_verification_failed")
        val apk = activity.packageManager.getPackageArchiveInfo(file.path, 0) ?: throw UpdateException("update_verification_failed")
        val current = packageInfo()
        // The archive must be this same package, with exactly the build and version name from
        // prepare, and still newer than the installed build.
        if (apk.packageName != activity.packageName || versionCode(apk) != info.build || apk.versionName != info.versionName || versionCode(apk) <= versionCode(current)) {
            throw UpdateException("update_verification_failed")
        }
        checkCancelled(token)
    }

    fun checkCancelled(token: AtomicBoolean) {
        // Throws on the run's token, on the global cancel, or on a thread interrupt from
        // shutdownNow.
        if (token.get() || cancelled || Thread.currentThread().isInterrupted) throw UpdateException("update_cancelled")
    }

    private fun packageInfo() = activity.packageManager.getPackageInfo(activity.packageName, 0)

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    private fun Any?.longValue(): Long = when (this) { is Int -> toLong(); is Long -> this; else -> throw UpdateException("update_invalid") }
}
