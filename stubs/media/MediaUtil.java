/*
 * Stand-in for the media library's time and encoding helpers (third-party library piece).
 */
package media;

import android.media.AudioFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MediaUtil {
    private MediaUtil() {
    }

    public static boolean isLinearPcm(int encoding) {
        return encoding == AudioFormat.ENCODING_PCM_8BIT || encoding == AudioFormat.ENCODING_PCM_16BIT
                || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || encoding == AudioFormat.ENCODING_PCM_32BIT
                || encoding == AudioFormat.ENCODING_PCM_FLOAT;
    }

    public static long framesToUs(int sampleRate, long frames) {
        return scaleValue(frames, 1_000_000L, sampleRate, RoundingMode.DOWN);
    }

    public static long msToUs(long ms) {
        return ms * 1000L;
    }

    public static long usToMs(long us) {
        return us / 1000L;
    }

    /** value * multiplier / divisor, rounded as asked. */
    public static long scaleValue(long value, long multiplier, long divisor, RoundingMode rounding) {
        return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiplier))
                .divide(BigDecimal.valueOf(divisor), 0, rounding).longValueExact();
    }

    /** The media time that plays out in playoutUs at the given speed. */
    public static long mediaDurationForPlayout(long playoutUs, float speed) {
        return speed == 1f ? playoutUs : Math.round((double) playoutUs * speed);
    }

    /** The playout time that mediaUs of media takes at the given speed. */
    public static long playoutDurationForMedia(long mediaUs, float speed) {
        return speed == 1f ? mediaUs : Math.round((double) mediaUs / speed);
    }
}
