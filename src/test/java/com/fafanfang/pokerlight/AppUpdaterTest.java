/*
 * Robolectric tests drive the app-updates channel end to end against a local HTTPS server. prepare
 * validates the request, start downloads and verifies the package while sending progress events,
 * install and openInstallSettings open system screens, and closing the activity cancels. setUp
 * starts the server, builds MainActivity and gives the shadow package manager archive info for
 * both cache files. tearDown releases any held request and stops the server. The server records
 * each host and path, serves bodies by path, adds a hash header where one is set, and answers 404
 * for anything else.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** Runs against an HTTPS server on 127.0.0.1:443 that the test hosts file names both hosts for. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdaterTest {
    static final String UPDATES = "pokerlight/app_updates";
    /**
     * Path that start downloads first, on the update host, before falling back to the request URL.
     */
    static final String FIXED = "/apk/update.apk";
    static final byte[] APK = "stand-in apk bytes for the update run".getBytes();
    /**
     * Lower-case hex digest of APK. request sends it upper-cased, and prepare still accepts it.
     */
    static final String HASH = sha256(APK);
    static final String PATH = "/pokerlight/api/packages/" + HASH + "/pokerlight-1.2.3.apk";

    HttpsServer server;
    final Map<String, byte[]> bodies = new HashMap<>();
    final Map<String, String> hashHeaders = new HashMap<>();
    /**
     * Synchronized, because server threads append while the test thread reads.
     */
    final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    /**
     * A count of 0 lets each request through at once. A test that swaps in a count of 1 holds
     * every request until tearDown counts it down. volatile, because server threads read the
     * field.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Dart dart;

    @Before
    public void setUp() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = getClass().getResourceAsStream("/server.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Port 443 lets URLs without an explicit port reach this server.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The port is stripped, so each entry reads host plus path whether or not the Host
            // header carries it.
            requested.add(exchange.getRequestHeaders().getFirst("Host").replace(":443", "") + path);
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = bodies.get(path);
            if (hashHeaders.containsKey(path)) exchange.getResponseHeaders().add("x-oss-meta-sha256", hashHeaders.get(path));
            // A path with no body gets 404 with length −1, which sends no response body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setup takes the activity through create, start and resume, so its channels are
        // registered before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new Dart(activity);
        // Install permission starts out granted; startReportsEachFailure revokes it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionName = "1.2.3";
        archive.setLongVersionCode(2);
        File updateDir = new File(activity.getCacheDir(), "app-update");
        // Both the partial and the final file report version 1.2.3 and build 2, the same values
        // request sends, so a finished download matches the prepared update.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(updateDir, "update.part").getPath(), archive);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(updateDir, "update.apk").getPath(), archive);
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            // Two hex digits per byte, so a SHA-256 digest is always 64 lower-case characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Overrides come as key, value pairs. A null value stores null, which the url case needs.
     */
    static Map<String, Object> request(Object... overrides) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", "https://downloads.example" + PATH);
        arguments.put("sha256", HASH.toUpperCase());
        arguments.put("buildNumber", 2);
        arguments.put("version", "1.2.3");
        arguments.put("size", (long) APK.length);
        for (int i = 0; i < overrides.length; i += 2) arguments.put((String) overrides[i], overrides[i + 1]);
        return arguments;
    }

    /**
     * prepare must succeed first, since value asserts it. The start reply is returned unawaited,
     * so a test can check an immediate answer or await one.
     */
    Dart.Reply start(Object... overrides) {
        dart.call(UPDATES, "prepare", request(overrides)).value();
        return dart.call(UPDATES, "start", null);
    }

    @Test
    public void prepareAnswersTheUpdate() {
        // prepare is read without await, so it answers before the call returns.
        Map<?, ?> answer = (Map<?, ?>) dart.call(UPDATES, "prepare", request()).value();
        assertEquals(true, answer.get("available"));
        assertEquals("1.0.0", answer.get("currentVersion"));
        assertEquals("1.2.3", answer.get("targetVersion"));
        assertEquals((long) APK.length, answer.get("fileSize"));
    }

    @Test
    public void prepareRefusesInvalidRequests() {
        // Each pair changes one field: another host, an explicit port, a query string, plain http,
        // the hash of other content, build 1, build as a string, version 1.2, size 0, one byte
        // over 250 MiB, and no url.
        Object[][] invalid = {
                {"url", "https://elsewhere.example" + PATH}, {"url", "https://downloads.example:8443" + PATH},
                {"url", "https://downloads.example" + PATH + "?x=1"}, {"url", "http://downloads.example" + PATH},
                {"sha256", sha256(new byte[1])}, {"buildNumber", 1}, {"buildNumber", "2"}, {"version", "1.2"},
                {"size", 0}, {"size", 250L * 1024 * 1024 + 1}, {"url", null},
        };
        for (Object[] override : invalid) {
            // The message names the pair, so a failure shows which case was accepted.
            assertEquals(override[0] + "=" + override[1], "update_invalid", dart.call(UPDATES, "prepare", request(override)).error());
        }
    }

    @Test
    public void startDownloadsFromTheFixedAddressWithProgress() {
        bodies.put(FIXED, APK);
        hashHeaders.put(FIXED, HASH);
        List<Object> events = new ArrayList<>();
        dart.messenger.setDartHandler(UPDATES + "/progress", (event, reply) -> events.add(event));
        // Sending listen makes the test the progress stream's listener.
        dart.messenger.sendFromDart(UPDATES + "/progress", new MethodCall("listen", null), null);
        Map<?, ?> answer = (Map<?, ?>) start().await().value();
        assertEquals(true, answer.get("ready"));
        // Only the fixed address was requested; the request URL is not used when that download
        // succeeds.
        assertEquals(List.of("updates.example" + FIXED), requested);
        // The last progress event reports every byte received out of the total.
        Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals((long) APK.length, last.get("received"));
        assertEquals((long) APK.length, last.get("total"));
        File updateDir = new File(activity.getCacheDir(), "app-update");
        assertTrue(new File(updateDir, "update.apk").isFile());
        assertFalse(new File(updateDir, "update.part").exists());
    }

    @Test
    public void startFallsBackToTheRequestUrlWhenTheFixedAddressFails() {
        bodies.put(FIXED, APK);
        // Sixty-four zeros do not match the APK's digest, so the fixed download is rejected and
        // the request URL is tried next, in that order.
        hashHeaders.put(FIXED, "0".repeat(64));
        bodies.put(PATH, APK);
        assertEquals(true, ((Map<?, ?>) start().await().value()).get("ready"));
        assertEquals(List.of("updates.example" + FIXED, "downloads.example" + PATH), requested);
    }

    @Test
    public void startReportsEachFailure() {
        // start before any prepare.
        assertEquals("update_invalid", dart.call(UPDATES, "start", null).error());
        // Nothing is served, so both addresses answer 404.
        assertEquals("update_download_failed", start().await().error());
        // Same length but different bytes.
        bodies.put(PATH, "other bytes of the same size as the apk!".substring(0, APK.length).getBytes());
        assertEquals("update_verification_failed", start().await().error());
        bodies.put(PATH, "short".getBytes());
        assertEquals("update_verification_failed", start().await().error());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission, start answers at once, with no download to await.
        assertEquals("update_permission_required", start().error());
    }

    @Test
    public void secondStartIsBusyAndClosingCancels() {
        // Held requests keep the first download in flight.
        hold = new CountDownLatch(1);
        bodies.put(PATH, APK);
        Dart.Reply first = start();
        assertEquals("update_busy", dart.call(UPDATES, "start", null).error());
        // Destroying the activity answers the pending start with update_cancelled, removes both
        // handlers and deletes the partial file.
        controller.pause().stop().destroy();
        assertEquals("update_cancelled", first.error());
        assertFalse(dart.messenger.hasPlatformHandler(UPDATES));
        assertFalse(dart.messenger.hasPlatformHandler(UPDATES + "/progress"));
        assertFalse(new File(activity.getCacheDir(), "app-update/update.part").exists());
    }

    @Test
    public void installOpensTheSystemInstallerOnTheApk() throws Exception {
        bodies.put(PATH, APK);
        start().await().value();
        // install needs window focus; installNeedsAFinishedStartAndFocus shows the deferred answer
        // without it.
        controller.windowFocusChanged(true);
        assertEquals(true, dart.call(UPDATES, "install", null).await().value());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The data is a content URI under the app's update authority, read permission is granted,
        // and reading it gives back APK.
        assertEquals("com.fafanfang.pokerlight.app_updates", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(APK, input.readAllBytes());
        }
    }

    @Test
    public void installNeedsAFinishedStartAndFocus() {
        // install before prepare, and after prepare but before start, both answer update_invalid;
        // after start without focus it answers update_deferred and opens nothing.
        assertEquals("update_invalid", dart.call(UPDATES, "install", null).error());
        bodies.put(PATH, APK);
        dart.call(UPDATES, "prepare", request()).value();
        assertEquals("update_invalid", dart.call(UPDATES, "install", null).error());
        dart.call(UPDATES, "start", null).await().value();
        assertEquals("update_deferred", dart.call(UPDATES, "install", null).await().error());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openInstallSettingsAsksForThePermission() {
        assertEquals(true, dart.call(UPDATES, "openInstallSettings", null).value());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The settings screen is opened for this package.
        assertEquals("package:com.fafanfang.pokerlight", intent.getDataString());
    }

    @Test
    public void startupRemovesLeftoverFiles() throws Exception {
        File updateDir = new File(activity.getCacheDir(), "app-update");
        updateDir.mkdirs();
        assertTrue(new File(updateDir, "update.part").createNewFile());
        assertTrue(new File(updateDir, "update.apk").createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The removal is awaited by polling, up to 400 × 5 ms = 2 s.
        for (int i = 0; i < 400 && new File(updateDir, "update.apk").exists(); i++) Dart.sleep(5);
        assertFalse(new File(updateDir, "update.part").exists());
        assertFalse(new File(updateDir, "update.apk").exists());
        // Runs the main-looper tasks that the second activity left pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
