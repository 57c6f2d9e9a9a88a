/*
 * Connects a Flutter method channel to the phone-number gateway sign-in SDK, so Dart can check
 * availability, start a sign-in or cancel one. authenticate keeps one pending Result and posts a
 * timeout. It then configures the SDK page through buildAuthUIConfig and requests a login token.
 * SDK token and UI callbacks are reposted to the main thread as LoginResultTask objects tagged
 * with the request id. finishAuth alone replies to the pending Result, after tearing down the
 * timeout, the consent dialog and the SDK page, and activity or engine detachment routes through
 * it too.
 */
package app.login.consent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public final class PhoneAuthPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Five minutes; if finishAuth has not run by then, timeoutRunnable ends the request with the
     * unavailable error.
     */
    private static final int TIMEOUT_MS = 300_000;
    private static final String ERROR_BUSY = "busy";
    private static final String ERROR_UNAVAILABLE = "unavailable";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that finishAuth can cancel exactly this posted timeout
     * with removeCallbacks.
     */
    public final Runnable timeoutRunnable = () -> finishAuth(ERROR_UNAVAILABLE, null);

    public Context context;
    public Activity activity;
    public MethodChannel channel;
    public PhoneNumberAuthHelper authHelper;
    /**
     * Non-null only while an authenticate call is open; it doubles as the busy flag and is
     * answered at most once, by finishAuth.
     */
    public Result pendingResult;
    public ConsentView agreementView;
    /**
     * Request counter: authenticate increments it to get the id captured by callbacks, and
     * finishAuth increments it again, so after a request ends sequence no longer equals that
     * request's id.
     */
    public int sequence;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "pokerlight/phone_auth");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Answers any open request with success(null) before the channel handler is removed.
        finishAuth(null, null);
        channel.setMethodCallHandler(null);
        context = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change only drops the Activity reference; unlike onDetachedFromActivity,
        // it does not finish the pending request.
        activity = null;
    }

    @Override
    public void onDetachedFromActivity() {
        finishAuth(null, null);
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "available":
                // True only when an Activity is attached and readSdkSecret finds a non-empty
                // secret, either in the call arguments or in the bundled asset.
                result.success(activity != null && !readSdkSecret(call).isEmpty());
                return;
            case "cancel":
                // With no request pending this does nothing; otherwise the open authenticate call
                // completes with success(null). This call also gets null either way.
                finishAuth(null, null);
                result.success(null);
                return;
            case "authenticate":
                authenticate(call, result);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Rejects a second request with busy and a missing Activity or secret with unavailable;
     * otherwise it answers later through finishAuth, from a callback, the timeout, cancel or a
     * setup failure.
     */
    private void authenticate(MethodCall call, Result result) {
        if (pendingResult != null) {
            result.error(ERROR_BUSY, null, null);
            return;
        }
        final String sdkSecret = readSdkSecret(call);
        if (activity == null || activity.isFinishing() || sdkSecret.isEmpty()) {
            result.error(ERROR_UNAVAILABLE, null, null);
            return;
        }
        // Stored before SDK setup so that a failure in the try block can still be reported through
        // finishAuth.
        pendingResult = result;
        // If sequence is 3, this request gets id 4; finishAuth later makes sequence 5, so
        // callbacks carrying 4 then belong to a finished request.
        final int requestId = ++sequence;
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        try {
            TokenResultListener listener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String rawResult) {
                    mainHandler.post(new LoginResultTask(PhoneAuthPlugin.this, requestId, rawResult, 1));
                }

                @Override
                public void onTokenFailed(String rawResult) {
                    // The SDK calls back off the main thread; LoginResultTask handles the result there.
                    mainHandler.post(new LoginResultTask(PhoneAuthPlugin.this, requestId, rawResult, 1));
                }
            };
            authHelper = PhoneNumberAuthHelper.getInstance(context, listener);
            authHelper.setAuthListener(listener);
            authHelper.getReporter().setLoggerEnable(false);
            authHelper.setAuthSDKInfo(sdkSecret);
            authHelper.setAuthPageUseDayLight(true);
            authHelper.expandAuthPageCheckedScope(true);
            // UI click events pass their code with type 0, while both token callbacks pass the raw
            // SDK result with type 1.
            authHelper.setUIClickListener((code, clickContext, jsonString) ->
                    mainHandler.post(new LoginResultTask(this, requestId, code, 0)));
            // Drops custom views left by an earlier request before buildAuthUIConfig registers the
            // new ones.
            authHelper.removeAuthRegisterViewConfig();
            authHelper.setAuthUIConfig(buildAuthUIConfig(call));
            authHelper.getLoginToken(activity, 8000);
        } catch (Exception | LinkageError ignored) {
            // Catching LinkageError as well turns a missing or incompatible SDK class, such as
            // NoClassDefFoundError, into the unavailable error instead of a crash.
            finishAuth(ERROR_UNAVAILABLE, null);
        }
    }

    /**
     * True only for these four SDK codes; null or any other string gives false.
     */
    public static boolean isSuccessCode(String code) {
        return "700000".equals(code)
                || "700001".equals(code)
                || "700010".equals(code)
                || "700011".equals(code);
    }

    /**
     * Completes the open request once: pass a null error to succeed with value, or an error code
     * to fail. It is a no-op when nothing is pending.
     */
    public final void finishAuth(String error, Map<String, Object> value) {
        Result completion = pendingResult;
        if (completion == null) return;
        // Cleared before teardown so that a later call, such as a timeout firing after cancel,
        // returns at the check above.
        pendingResult = null;
        sequence++;
        mainHandler.removeCallbacks(timeoutRunnable);
        if (agreementView != null && agreementView.agreementDialog != null) {
            agreementView.agreementDialog.dismiss();
        }
        agreementView = null;
        if (authHelper != null) {
            try {
                // Listeners are detached before the page quits so the SDK stops reporting for this
                // request. SDK failures here are swallowed so that the reply below is still sent.
                authHelper.setAuthListener(null);
                authHelper.setUIClickListener(null);
                authHelper.hideLoginLoading();
                authHelper.quitLoginPage();
                authHelper.removeAuthRegisterViewConfig();
            } catch (Exception | LinkageError ignored) {
            }
        }
        // A null error means success, so cancel and the detach callbacks, which pass (null, null),
        // complete Dart with a null value.
        if (error == null) completion.success(value);
        else completion.error(error, null, null);
    }

    /**
     * Builds the SDK page style and registers two custom views: the consent view below the SDK
     * privacy line and a transparent gate over the login button. It needs a non-null activity and
     * sets agreementView for finishAuth to clean up.
     */
    public final AuthUIConfig buildAuthUIConfig(MethodCall call) {
        boolean english = Boolean.TRUE.equals(call.argument("english"));
        Map<?, ?> appearance = call.argument("appearance") instanceof Map<?, ?>
                ? (Map<?, ?>) call.argument("appearance")
                : Collections.emptyMap();
        Map<?, ?> strings = appearance.get("strings") instanceof Map<?, ?>
                ? (Map<?, ?>) appearance.get("strings")
                : Collections.emptyMap();
        Object primaryValue = call.argument("color");
        // Dart ints that do not fit in 32 bits, like the default 0xffe53935, arrive as Long;
        // intValue keeps the low 32 bits, which are the ARGB color.
        int primary = primaryValue instanceof Number ? ((Number) primaryValue).intValue() : 0xffe53935;
        Object textNumber = appearance.get("textColor");
        int text = textNumber instanceof Number ? ((Number) textNumber).intValue() : 0xff1d1b20;
        Object secondaryNumber = appearance.get("secondaryColor");
        int secondary = secondaryNumber instanceof Number ? ((Number) secondaryNumber).intValue() : 0xff49454f;
        Object onPrimaryNumber = appearance.get("onPrimaryColor");
        int onPrimary = onPrimaryNumber instanceof Number ? ((Number) onPrimaryNumber).intValue() : 0xffffffff;
        int screenWidthDp = activity.getResources().getConfiguration().screenWidthDp;
        // Centres a 432 dp column: at 600 dp wide the margin is 84, while at 360 dp (360 - 432) /
        // 2 is -36, so the 24 dp minimum applies.
        int margin = Math.max(24, (screenWidthDp - 432) / 2);
        // Short screens under 500 dp high put the number at the top with no 64 dp offset, shifting
        // every later offset up by 64.
        boolean landscape = activity.getResources().getConfiguration().screenHeightDp < 500;
        int brandTop = landscape ? 0 : 64;
        String prefix = ConsentView.lookup("agreementPrefix",
                english ? "I have read and agree to " : "我已阅读并同意", strings);
        String summary = prefix + (english ? "China Mobile Authentication Service Agreement" : "《中国电信天翼账号服务条款》");
        // Measure the SDK's own privacy line so the custom views can be placed below it.
        TextPaint summaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        summaryPaint.setTextSize(12 * getDensity());
        // Wraps the text to the privacy line width in pixels: the content width in dp minus 34,
        // times density. Math.max keeps it at least 1 pixel.
        StaticLayout summaryLayout = StaticLayout.Builder.obtain(
                        summary,
                        0,
                        summary.length(),
                        summaryPaint,
                        Math.max(1, Math.round((screenWidthDp - margin * 2 - 34) * getDensity())))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(4 * getDensity(), 1)
                .build();
        // For example, an 80 px layout at density 2 is 40 dp, plus 8 gives 48; anything shorter is
        // raised to 24 dp.
        int agreementHeight = Math.max(24, (int) Math.ceil(summaryLayout.getHeight() / getDensity()) + 8);
        // Matches setPrivacyOffsetY below, so the measured text starts at this offset.
        int agreementTop = brandTop + 96;
        ConsentView consentView = new ConsentView(
                activity,
                english,
                strings,
                primary,
                secondary,
                createCheckIcon(secondary, true, false),
                createCheckIcon(primary, true, true));
        agreementView = consentView;
        int agreementWidth = screenWidthDp - margin * 2;
        int agreementWidthPx = Math.round(agreementWidth * getDensity());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(agreementWidthPx, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Width is exact and height unspecified, so the measured height is the view's natural
        // height at this width.
        consentView.measure(widthSpec, heightSpec);
        // Vertical positions in dp: privacy line, consent view, login button, switch link.
        int consentTop = agreementTop + agreementHeight + 12;
        int agreementViewHeight = consentView.getMeasuredHeight();
        // Portrait example: consentTop 160 + 48 + 12 = 220; a 120 px view at density 2 adds 60, so
        // consentBottom is 280, loginTop 296 and switchTop 368.
        int consentBottom = (int) Math.ceil(agreementViewHeight / getDensity()) + consentTop;
        int loginTop = consentBottom + 16;
        int loginButtonWidth = screenWidthDp - margin * 2;
        int switchTop = consentBottom + 88;
        RelativeLayout.LayoutParams agreementParams = new RelativeLayout.LayoutParams(
                agreementWidthPx,
                Math.round(agreementViewHeight));
        agreementParams.leftMargin = Math.round(margin * getDensity());
        agreementParams.topMargin = Math.round(consentTop * getDensity());
        consentView.setLayoutParams(agreementParams);
        // The custom views are registered under these two keys; removeAuthRegisterViewConfig, in
        // authenticate and finishAuth, clears them.
        authHelper.addAuthRegistViewConfig("pokerlight_app_agreement",
                new AuthRegisterViewConfig.Builder()
                        .setView(consentView)
                        .setRootViewId(0)
                        .build());
        RelativeLayout.LayoutParams loginParams = new RelativeLayout.LayoutParams(
                Math.round(loginButtonWidth * getDensity()),
                Math.round(52 * getDensity()));
        loginParams.leftMargin = agreementParams.leftMargin;
        loginParams.topMargin = Math.round(loginTop * getDensity());
        // Uses the same margin, height and offset as the SDK login button set in the config below,
        // and a tap on it shows the consent toast.
        consentView.loginButton.setLayoutParams(loginParams);
        authHelper.addAuthRegistViewConfig("pokerlight_app_consent_gate",
                new AuthRegisterViewConfig.Builder()
                        .setView(consentView.loginButton)
                        .setRootViewId(0)
                        .setCustomInterface(clickContext -> consentView.showConsentToast())
                        .build());
        // Posted so the accessibility state is updated only after the new layout has been applied.
        consentView.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                view.post(consentView::updateAccessibility));
        // The dp offsets computed above drive the SDK page, so its privacy line, login button and
        // switch link line up with the custom views.
        return new AuthUIConfig.Builder()
                .setNavText(ConsentView.lookup("title", english ? "Sign in" : "登录", strings))
                .setNavColor(0xfff3f5f7)
                .setNavTextColor(text)
                .setNavTextSizeDp(18)
                .setNavTypeface(Typeface.DEFAULT_BOLD)
                .setNavReturnImgDrawable(createCheckIcon(text, false, false))
                .setStatusBarColor(0xfff3f5f7)
                .setBottomNavColor(0xfff3f5f7)
                .setLightColor(true)
                .setWebNavColor(0xfff3f5f7)
                .setWebNavTextColor(text)
                .setWebNavTextSizeDp(18)
                .setWebViewStatusBarColor(0xfff3f5f7)
                .setWebNavReturnImgDrawable(createCheckIcon(text, false, false))
                .setPageBackgroundDrawable(new ColorDrawable(0xfff3f5f7))
                .setLogoHidden(true)
                .setNumberColor(text)
                .setNumberSizeDp(32)
                .setNumberTypeface(Typeface.DEFAULT_BOLD)
                .setNumberLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setNumberFieldOffsetX(0)
                .setNumFieldOffsetY(brandTop)
                .setSloganTextColor(secondary)
                .setSloganTextSizeDp(14)
                .setSloganOffsetY(brandTop + 48)
                .setPrivacyBefore(prefix)
                .setPrivacyEnd("")
                .setAppPrivacyColor(secondary, primary)
                .setPrivacyState(false)
                .setCheckboxHidden(false)
                .setCheckBoxWidth(24)
                .setCheckBoxHeight(24)
                .setCheckedImgDrawable(createCheckIcon(primary, true, true))
                .setUncheckedImgDrawable(createCheckIcon(secondary, true, false))
                .setProtocolGravity(Gravity.LEFT)
                .setProtocolLayoutGravity(Gravity.LEFT)
                .setPrivacyMargin(margin)
                .setPrivacyTextSizeDp(12)
                .setPrivacyOffsetY(brandTop + 96)
                .setPrivacyOffsetY_B(-1)
                .setLogBtnText(ConsentView.lookup("login",
                        english ? "Sign in with this number" : "本机号码一键登录", strings))
                .setLogBtnTextColor(onPrimary)
                .setLogBtnTextSizeDp(14)
                .setLogBtnBackgroundDrawable(loginBackground(primary))
                .setLogBtnHeight(52)
                .setLogBtnMarginLeftAndRight(margin)
                .setLogBtnOffsetY(loginTop)
                .setSwitchAccHidden(false)
                .setSwitchAccText(ConsentView.lookup("otherLogin",
                        english ? "Other sign-in methods" : "其他方式登录", strings))
                .setSwitchAccTextColor(primary)
                .setSwitchAccTextSizeDp(14)
                .setSwitchOffsetY(switchTop)
                .setPrivacyAlertIsNeedShow(false)
                .setPrivacyAlertIsNeedAutoLogin(false)
                .create();
    }

    /**
     * Reads context, so it only works between onAttachedToEngine and onDetachedFromEngine.
     */
    public final float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws a 24 dp icon: an outlined box when unchecked, a filled box with a white tick when
     * checked, or a chevron when box is false.
     */
    public final BitmapDrawable createCheckIcon(int color, boolean box, boolean check) {
        int size = Math.round(24 * getDensity());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling lets the drawing below use a fixed 24-unit grid: at density 3 the bitmap is 72
        // pixels and each unit is 3 pixels.
        canvas.scale(size / 24f, size / 24f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(2);
        paint.setStyle(check ? Paint.Style.FILL : Paint.Style.STROKE);
        if (box) canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
        // An unchecked box stops after its outline. A checked box gets a white tick over the fill.
        // Box false draws a left-pointing chevron in the given color, used as the back icon.
        if (!box || check) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (check) paint.setColor(0xffffffff);
            Path path = new Path();
            if (box) {
                path.moveTo(7, 12);
                path.lineTo(10, 15);
                path.lineTo(17, 8);
            } else {
                path.moveTo(15, 5);
                path.lineTo(8, 12);
                path.lineTo(15, 19);
            }
            canvas.drawPath(path, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Solid rounded rectangle with a 14 dp corner radius, used as the SDK login button background.
     */
    private GradientDrawable loginBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(14 * getDensity());
        return drawable;
    }

    /**
     * Prefers a non-empty sdkSecret argument and falls back to the SDKSecret field of a JSON asset
     * bundled with the app.
     */
    public final String readSdkSecret(MethodCall call) {
        Object provided = call.argument("sdkSecret");
        if (provided instanceof String && !((String) provided).isEmpty()) return (String) provided;
        try (InputStream input = context.getAssets().open("pokerlight_phone_auth.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            // Any failure, such as a missing asset or malformed JSON, and a non-string field all
            // give an empty string, which callers treat as unavailable.
            Object value = new JSONObject(output.toString("UTF-8")).opt("SDKSecret");
            return value instanceof String ? (String) value : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
