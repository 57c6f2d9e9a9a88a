/*
 * Checks that WebViewClientImpl forwards WebView callbacks to Dart over the pigeon WebViewClient
 * channels, and that the result helpers answer MethodChannel results on the main thread. setUp
 * registers a Dart-side handler for each of six channel names on a real engine's DartExecutor.
 * Each handler records the decoded message under its method name and replies with an empty list.
 * Messages arrive only after the main looper idles, so each test calls the client first and idles
 * before asserting. The client must be in the InstanceManager for anything to be sent.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.update.ResultReplier;
import app.webkit.InstanceManager;
import app.webkit.WebViewClientFlutterApi;
import app.webkit.WebViewClientImpl;
import app.webview.ApiContext;
import app.webview.DispatchTask;
import app.webview.MainThreadResult;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewCallbacksTest {
    static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.";

    /**
     * Holds the last message per method; a later call to the same method overwrites it.
     */
    final Map<String, Object> received = new HashMap<>();
    InstanceManager instances;
    WebViewClientImpl client;
    WebView view;
    WebResourceRequest request = PhoneAuthTest.request("https://example.test/page");

    @Before
    public void setUp() {
        FlutterEngine.DartExecutor messenger = new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor();
        // onReceivedError is forwarded on the onReceivedRequestError channel, hence that name
        // here.
        for (String method : new String[]{"onFormResubmission", "onReceivedSslError", "onReceivedRequestError",
                "onReceivedHttpError", "onReceivedLoginRequest", "onReceivedHttpAuthRequest"}) {
            messenger.setDartHandler(PREFIX + method, (message, reply) -> {
                received.put(method, message);
                reply.reply(List.of());
            });
        }
        // Adding the client to the manager is what lets its callbacks be sent; an unregistered
        // client sends nothing.
        instances = new InstanceManager();
        client = new WebViewClientImpl(new WebViewClientFlutterApi(new ApiContext(instances, messenger)));
        instances.add(client);
        view = new WebView(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs posted work; exceptions from that work surface here, which the null-argument checks
     * rely on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageCallbacksReachDart() throws Exception {
        Message dontResend = Message.obtain(), resend = Message.obtain();
        SslErrorHandler sslHandler = new SslErrorHandler();
        // The SslError needs a real X509 certificate, loaded from the test truststore under the
        // alias server.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(getClass().getResourceAsStream("/truststore.p12"), "changeit".toCharArray());
        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, (X509Certificate) trusted.getCertificate("server"), "https://example.test");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "lookup failed"; }
        };
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Map.of(), new ByteArrayInputStream(new byte[0]));
        client.onFormResubmission(view, dontResend, resend);
        client.onReceivedSslError(view, sslHandler, sslError);
        client.onReceivedError(view, request, error);
        client.onReceivedHttpError(view, request, response);
        // Nothing is delivered until the main looper runs the posted sends.
        assertTrue(received.isEmpty());
        idle();
        // Each message is the client followed by the callback's arguments in order.
        assertEquals(Arrays.asList(client, view, dontResend, resend), received.get("onFormResubmission"));
        assertEquals(Arrays.asList(client, view, sslHandler, sslError), received.get("onReceivedSslError"));
        assertEquals(Arrays.asList(client, view, request, error), received.get("onReceivedRequestError"));
        assertEquals(Arrays.asList(client, view, request, response), received.get("onReceivedHttpError"));
    }

    @Test
    public void loginAndAuthRequestsReachDart() {
        HttpAuthHandler authHandler = new HttpAuthHandler();
        // A null account is passed through as a null entry in the message.
        client.onReceivedLoginRequest(view, "com.google", null, "args");
        client.onReceivedHttpAuthRequest(view, authHandler, "example.test", "realm");
        idle();
        assertEquals(Arrays.asList(client, view, "com.google", null, "args"), received.get("onReceivedLoginRequest"));
        assertEquals(Arrays.asList(client, view, authHandler, "example.test", "realm"), received.get("onReceivedHttpAuthRequest"));
    }

    @Test
    public void unknownClientsAndMissingArgumentsSendNothing() {
        WebViewClientImpl unknown = new WebViewClientImpl(client.flutterApi);
        // Neither call sends anything or throws, since this client is not in the instance manager.
        unknown.onFormResubmission(view, Message.obtain(), Message.obtain());
        unknown.onReceivedHttpAuthRequest(view, new HttpAuthHandler(), "example.test", "realm");
        idle();
        // A null resend message or a null host throws NullPointerException when the posted send
        // runs, not at the call, and nothing is recorded.
        client.onFormResubmission(view, null, Message.obtain());
        assertThrows(NullPointerException.class, WebViewCallbacksTest::idle);
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler(), null, "realm");
        assertThrows(NullPointerException.class, WebViewCallbacksTest::idle);
        assertTrue(received.isEmpty());
    }

    /** Records each answer with the thread that gave it. */
    static final class Recorder implements MethodChannel.Result {
        /**
         * Holds the answers in arrival order, each tagged with the thread that gave it.
         */
        final List<String> calls = new ArrayList<>();

        void add(String call) {
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker"));
        }

        public void success(Object result) { add("success " + result); }
        public void error(String code, String message, Object details) { add("error " + code + " " + message + " " + details); }
        public void notImplemented() { add("notImplemented"); }
    }

    @Test
    public void mainThreadResultAnswersOnTheMainThread() throws Exception {
        // Both modes must hold answers given on a worker thread until the main looper runs them,
        // and must keep their order.
        for (int mode : new int[]{0, 1}) {
            Recorder recorder = new Recorder();
            MainThreadResult result = new MainThreadResult(recorder, mode);
            Thread worker = new Thread(() -> {
                result.success("value");
                result.error("code", "message", "details");
                result.notImplemented();
            });
            worker.start();
            worker.join();
            assertTrue(recorder.calls.isEmpty());
            idle();
            assertEquals(List.of("success value@main", "error code message details@main", "notImplemented@main"), recorder.calls);
        }
        // Mode 1 rejects a null error code at the call itself; mode 0 accepts it, and its posted
        // answer runs without throwing.
        assertThrows(NullPointerException.class, () -> new MainThreadResult(new Recorder(), 1).error(null, "message", null));
        new MainThreadResult(new Recorder(), 0).error(null, "message", null);
        idle();
    }

    @Test
    public void resultHelpersAnswerAsTheirKindSays() {
        Recorder recorder = new Recorder();
        // A Throwable given as the message is replaced by its own message, and null details come
        // through as null.
        new DispatchTask(recorder, "failed", new IllegalStateException("boom"), "details", 3).run();
        new DispatchTask(recorder, "code", "message", "details", 4).run();
        new DispatchTask(recorder, "code", "message", null, 5).run();
        // run is called on the test thread, which is the main looper's thread here, so every entry
        // ends in @main. Both replier kinds answer success with the value.
        new ResultReplier(recorder, "value", 0).run();
        new ResultReplier(recorder, "ffmpeg", 1).run();
        assertEquals(List.of("error failed boom details@main", "error code message details@main", "error code message null@main",
                "success value@main", "success ffmpeg@main"), recorder.calls);
    }
}
