/*
 * Stand-in for the ffmpeg-kit Flutter plugin's result handler (third-party plugin piece): b
 * answers an error, c a success.
 */
package com.antonkarpenko.ffmpegkit;

import io.flutter.plugin.common.MethodChannel;

public final class FFmpegKitFlutterMethodResultHandler {
    private FFmpegKitFlutterMethodResultHandler() {
    }

    public static void b(MethodChannel.Result result, String errorCode, String errorMessage, Object errorDetails) {
        result.error(errorCode, errorMessage, errorDetails);
    }

    public static void c(MethodChannel.Result result, Object value) {
        result.success(value);
    }
}
