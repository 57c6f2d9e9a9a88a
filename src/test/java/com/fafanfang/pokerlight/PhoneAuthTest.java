/*
 * Exercises the phone sign-in channel end to end under Robolectric. Each test calls the channel
 * through Dart and idles the main looper so the sign-in dialog appears. It then finds the consent
 * view and the SDK's own checkbox and login button inside that dialog, and drives them. Replies
 * are read from the Dart.Reply returned by the first call, so a test can check that a request
 * stays open until consent, cancel, timeout, detach or destruction ends it. Carrier results are
 * injected by running LoginResultTask directly with the plugin's current sequence.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.login.consent.AgreementSpan;
import app.login.consent.ConsentView;
import app.login.consent.LoginResultTask;
import app.login.consent.PhoneAuthPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthTest {
    static final String AUTH = "pokerlight/phone_auth";
    static final String LOGIN = "Sign in with this number";

    ActivityController<MainActivity> controller;
    Dart dart;
    PhoneAuthPlugin plugin;
    Dialog page;
    ConsentView consent;
    CheckBox sdkBox;
    Button sdkLogin;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the engine and its
        // plugins exist before the plugin is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(controller.get());
        plugin = (PhoneAuthPlugin) controller.get().getFlutterEngine().getPlugins().get(PhoneAuthPlugin.class);
    }

    /**
     * Returns a mutable HashMap rather than Map.of so a test can remove sdkSecret. The strings map
     * is nested under appearance and supplies the text overrides the text tests check.
     */
    static Map<String, Object> arguments(boolean english, Map<String, Object> strings) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("sdkSecret", "secret");
        arguments.put("english", english);
        // Opaque ARGB colour; with the high bit set, the int literal is passed as a negative
        // Integer.
        arguments.put("color", 0xff3366cc);
        arguments.put("appearance", Map.of("strings", strings));
        return arguments;
    }

    /**
     * Walks depth-first with each root before its children, so get(0) and get(1) in the tests pick
     * views by that order. A matching ViewGroup is itself included.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Idling the main looper is required before the dialog exists. The SDK checkbox is whichever
     * checkbox is not the consent box (the last one if there are several). The SDK login button is
     * the one whose label equals the consent view's buttonLabel. sdkBox and sdkLogin keep their
     * earlier values if nothing matches.
     */
    Dart.Reply authenticate(boolean english, Map<String, Object> strings) {
        Dart.Reply reply = dart.call(AUTH, "authenticate", arguments(english, strings));
        shadowOf(Looper.getMainLooper()).idle();
        page = ShadowDialog.getLatestDialog();
        View root = page.getWindow().getDecorView();
        consent = views(root, ConsentView.class).get(0);
        for (CheckBox box : views(root, CheckBox.class)) if (box != consent.consentCheckBox) sdkBox = box;
        for (Button button : views(root, Button.class)) if (button.getText().toString().equals(consent.buttonLabel)) sdkLogin = button;
        return reply;
    }

    /**
     * performClick runs listeners at once; the idle lets posted work such as toasts or dialog
     * dismissal finish before the assertions.
     */
    void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Feeds a carrier result straight to the plugin, tagged with the plugin's current sequence
     * value as a live request's result would be.
     */
    void result(String json) {
        new LoginResultTask(plugin, plugin.sequence, json, 1).run();
    }

    @Test
    public void availableNeedsTheActivityAndASecret() {
        // A secret with the activity attached reports true; null arguments report false.
        assertEquals(true, dart.call(AUTH, "available", Map.of("sdkSecret", "secret")).value());
        assertEquals(false, dart.call(AUTH, "available", null).value());
    }

    @Test
    public void authenticateAnswersTheTokenOnceBothBoxesAreChecked() {
        Dart.Reply reply = authenticate(true, Map.of());
        assertTrue(page.isShowing());
        consent.consentCheckBox.setChecked(true);
        sdkBox.setChecked(true);
        tap(sdkLogin);
        String token = (String) ((Map<?, ?>) reply.value()).get("token");
        // The token must be 16 to 6000 printable ASCII characters with no space (0x21 to 0x7e).
        assertTrue(token, token.matches("[\\x21-\\x7e]{16,6000}"));
        assertFalse(page.isShowing());
    }

    @Test
    public void authenticateWaitsForConsent() {
        Dart.Reply reply = authenticate(true, Map.of());
        sdkBox.setChecked(true);
        // With only the SDK box checked, the overlay login button still shows and answers with a
        // toast instead of signing in.
        tap(consent.loginButton);
        assertEquals("Please select both the carrier and PokerLight agreements before signing in.", ShadowToast.getTextOfLatestToast());
        // Reset so that showedToast below can only match a toast from the second tap.
        ShadowToast.reset();
        consent.consentCheckBox.setChecked(true);
        sdkBox.setChecked(false);
        tap(sdkLogin);
        assertTrue(ShadowToast.showedToast("Please select both the carrier and PokerLight agreements before signing in."));
        // Neither tap answered, so the channel still holds this request and refuses a second one
        // as busy.
        assertFalse(reply.answered);
        assertEquals("busy", dart.call(AUTH, "authenticate", arguments(true, Map.of())).error());
        // Cancelling the dialog answers the pending request with a null success.
        page.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reply.value());
    }

    @Test
    public void resultCodes() {
        // Each row is a result JSON and the error code it must produce, or null for a result the
        // test only reads with value(). Token lengths sit on the bounds: "short-token-abcd" has 16
        // characters and is accepted, "fifteen-chars-x" has 15 and is rejected. 6001 x's are
        // rejected, and so is a token with a space.
        String[][] cases = {{"{\"code\":\"600015\"}", "timeout"}, {"{\"code\":\"600011\"}", "failed"}, {"not json", "failed"},
                {"{\"code\":\"600000\",\"token\":\"short-token-abcd\"}", null}, {"{\"code\":\"600000\",\"token\":\"fifteen-chars-x\"}", "failed"},
                {"{\"code\":\"600000\",\"token\":\"" + "x".repeat(6001) + "\"}", "failed"}, {"{\"code\":\"600000\",\"token\":\"has a space in it\"}", "failed"},
                {"{\"code\":\"700001\"}", null}};
        for (String[] test : cases) {
            Dart.Reply reply = authenticate(true, Map.of());
            consent.consentCheckBox.setChecked(true);
            sdkBox.setChecked(true);
            // A 600001 result comes first and must leave the request unanswered, so only the
            // second result decides the reply.
            result("{\"code\":\"600001\"}");
            assertFalse(reply.answered);
            result(test[0]);
            if (test[1] == null) reply.value();
            else assertEquals(test[0], test[1], reply.error());
        }
    }

    @Test
    public void cancelTimeoutAndDetachEndTheRequest() {
        Dart.Reply reply = authenticate(true, Map.of());
        // cancel answers the open authenticate request with null and returns null itself.
        assertNull(dart.call(AUTH, "cancel", null).value());
        assertNull(reply.value());
        reply = authenticate(true, Map.of());
        // Five minutes of simulated time is enough for the request to end as unavailable without
        // any result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("unavailable", reply.error());
        Map<String, Object> noSecret = arguments(true, Map.of());
        noSecret.remove("sdkSecret");
        assertEquals("unavailable", dart.call(AUTH, "authenticate", noSecret).error());
        // With no activity attached, authenticate fails at once as unavailable; reattaching
        // through the activity supplier restores it.
        plugin.onDetachedFromActivityForConfigChanges();
        assertEquals("unavailable", dart.call(AUTH, "authenticate", arguments(true, Map.of())).error());
        plugin.onReattachedToActivityForConfigChanges(controller::get);
        reply = authenticate(true, Map.of());
        // Destroying the activity ends the open request with a null success.
        controller.pause().stop().destroy();
        assertNull(reply.value());
    }

    @Test
    public void theConsentBoxGatesTheSdkLoginButton() {
        authenticate(true, Map.of());
        consent.consentCheckBox.setChecked(true);
        // Once consent is checked, the overlay button is gone, and the SDK button is the anchor
        // and readable by accessibility services. Unchecking brings the overlay back and hides the
        // SDK button and its descendants from them.
        assertEquals(View.GONE, consent.loginButton.getVisibility());
        assertSame(sdkLogin, consent.anchorView);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, sdkLogin.getImportantForAccessibility());
        consent.consentCheckBox.setChecked(false);
        assertEquals(View.VISIBLE, consent.loginButton.getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, sdkLogin.getImportantForAccessibility());
    }

    @Test
    public void textsComeFromTheStringsWithBuiltInFallbacks() {
        // With english false and an empty agreement string, the built-in Chinese description is
        // shown, so an empty override counts as missing. The login override "Go" replaces both the
        // SDK button label and the overlay's content description.
        authenticate(false, Map.of("login", "Go", "agreement", ""));
        assertEquals("Go", sdkLogin.getText().toString());
        assertEquals("Go", consent.loginButton.getContentDescription());
        // Relies on the description being the second TextView in pre-order under the consent view.
        TextView description = views(consent, TextView.class).get(1);
        assertEquals("我已阅读并同意 PokerLight 《用户协议》和《隐私政策》，未注册的手机号将自动注册。", description.getText().toString());
    }

    @Test
    public void agreementLinksOpenOneHttpsPageAtATime() {
        authenticate(true, Map.of("back", "Return"));
        TextView description = views(consent, TextView.class).get(1);
        Spanned text = (Spanned) description.getText();
        // links[0] is the user agreement and links[1] the privacy policy, as the loaded pages
        // below show.
        AgreementSpan[] links = text.getSpans(0, text.length(), AgreementSpan.class);
        assertEquals("User Agreement", links[0].title);
        links[0].onClick(description);
        Dialog agreement = ShadowDialog.getLatestDialog();
        Button back = views(agreement.getWindow().getDecorView(), Button.class).get(0);
        // The back label joins the "back" override with the agreement's title.
        assertEquals("‹ Return  ·  User Agreement", back.getText().toString());
        WebView web = views(agreement.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://legal.example/pokerlight/user/user-en.html?source=app", shadowOf(web).getLastLoadedUrl());
        // shouldOverrideUrlLoading returns true to stop a plain http navigation and false to let
        // an https page load in the view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://legal.example/x")));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://legal.example/x")));
        // A second link clicked while a page is open opens no new dialog.
        links[1].onClick(description);
        assertSame(agreement, ShadowDialog.getLatestDialog());
        // Back destroys the WebView and clears consent.agreementDialog, after which another link
        // can open its own page.
        tap(back);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(consent.agreementDialog);
        links[1].onClick(description);
        assertEquals("https://legal.example/pokerlight/privacy/privacy-en.html?source=app",
                shadowOf(views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }

    /**
     * A minimal request whose only varying part is the URL; WebViewCallbacksTest reuses it.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
