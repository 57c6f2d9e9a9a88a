/*
 * Tracks how far an AudioTrack has played, in frames and microseconds, and fires a one-time
 * timestamp event once playback reaches a pending position. getPlaybackPositionUs polls the
 * track's 32-bit head position at most every 5 ms, extends it to 64 bits with a wrap counter and
 * an offset, and hides zero readings on older platforms. Once stopTimeUs is set,
 * getEstimatedPositionUs instead extrapolates from stoppedPositionUs and the wall clock.
 * getPositionUsForTime picks a source by timeMode, subtracts delayOffsetUs and caps the result,
 * and maybeReportDelay compares a position against pendingEventUs. All of this state lives in
 * public mutable fields shared across these calls.
 */
package app.audio;

import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.math.RoundingMode;

public final class AudioPositionTracker {
    public final androidx.appcompat.view.menu.q_2 owner;

    /**
     * When isWaitingForWrap is set, the next backward jump of the head position adds the previous
     * reading to wrapOffset instead of counting a 32-bit wrap.
     */
    public boolean isWaitingForWrap;
    public long wrapOffset;

    public long stallStartTime;
    /**
     * Once this holds a real time, positions come from the wall-clock estimate instead of the
     * track, and results are capped by maxPositionUs.
     */
    public long stopTimeUs;
    public long maxPositionUs;
    public long stoppedPositionUs;
    public final long bufferDurationUs;

    public Method getLatencyMethod;
    public int bufferState;

    /**
     * Zero means positions come from the track; any other value makes getPositionUsForTime derive
     * them from the caller's time plus startOffset.
     */
    public int timeMode;
    public long startOffset;

    /**
     * Position at which maybeReportDelay fires its event; it goes back to the sentinel after
     * firing.
     */
    public long pendingEventUs;
    public long delayOffsetUs;
    public long lastPauseTimeUs;
    public long stopTimestampUs;
    public long lastDelayUs;
    public long lastUpdateTime;

    /**
     * Last accepted head position as an unsigned 32-bit frame count; added to wrapOffset and
     * playbackHeadWrapCount shifted by 32 to form the 64-bit position.
     */
    public long lastPlaybackHeadPosition;
    public final long[] sampleTimes;
    public final AudioTrack audioTrack;
    public float playbackSpeed;
    public long playbackHeadWrapCount;
    public final media.Clock clock;
    public final boolean isOutputPcm;
    public final int sampleRate;
    public final AudioTimestampPoller timestampPoller;
    public long lastPositionPollTime;

    public AudioPositionTracker(
            androidx.appcompat.view.menu.q_2 owner,
            media.Clock clock,
            AudioTrack audioTrack,
            int encoding,
            int pcmFrameSize,
            int bufferSizeFrames) {
        this.owner = owner;
        this.clock = clock;
        this.audioTrack = audioTrack;
        try {
            // Looked up by reflection, so the field stays null when the platform's AudioTrack has
            // no getLatency.
            this.getLatencyMethod = AudioTrack.class.getMethod("getLatency", null);
        } catch (NoSuchMethodException e) {
            // There's no guarantee this method exists. Do nothing.
        }
        sampleTimes = new long[10];
        // -9223372036854775807L is the sentinel that the checks below compare against to mean a
        // time is not set.
        stopTimestampUs = -9223372036854775807L;
        lastPauseTimeUs = -9223372036854775807L;
        timestampPoller = new AudioTimestampPoller(audioTrack, owner);
        this.sampleRate = audioTrack.getSampleRate();

        boolean isOutputPcm = media.MediaUtil.isLinearPcm(encoding);
        this.isOutputPcm = isOutputPcm;
        // Only linear PCM gets a duration; other encodings get the sentinel. Dividing by
        // pcmFrameSize gives frames: 19200 with a frame size of 4 is 4800 frames, a tenth of a
        // second at 48000 Hz.
        this.bufferDurationUs = isOutputPcm
                ? media.MediaUtil.framesToUs(this.sampleRate, bufferSizeFrames / pcmFrameSize)
                : -9223372036854775807L;

        lastPlaybackHeadPosition = 0L;
        playbackHeadWrapCount = 0L;
        isWaitingForWrap = false;
        wrapOffset = 0L;
        stopTimeUs = -9223372036854775807L;
        stallStartTime = -9223372036854775807L;
        lastDelayUs = 0L;
        delayOffsetUs = 0L;
        playbackSpeed = 1.0f;
        pendingEventUs = -9223372036854775807L;
    }

    /**
     * Returns a frame count, not microseconds: getPositionUsForTime passes the result through
     * framesToUs.
     */
    public final long getPlaybackPositionUs() {
        long position;
        if (stopTimeUs != -9223372036854775807L) {
            long estimatedPosition = getEstimatedPositionUs();
            position = Math.min(maxPositionUs, estimatedPosition);
        } else {
            media.Clock d2 = clock;
            d2.getClass();
            long nowMs = SystemClock.elapsedRealtime();
            // The track is read at most once per 5 ms; between reads the cached head position is
            // reused.
            if (nowMs - lastPositionPollTime >= 5L) {
                AudioTrack audioTrack = this.audioTrack;
                int state = audioTrack.getPlayState();
                // A stopped track is not read, but the poll time still advances.
                if (state == AudioTrack.PLAYSTATE_STOPPED) {
                    lastPositionPollTime = nowMs;
                } else {
                    long rawHeadPos = audioTrack.getPlaybackHeadPosition();

                    // Mask to get unsigned 32-bit value
                    long currentHeadPos = rawHeadPos & 0xFFFFFFFFL;

                    // On SDK 29 and lower, a playing track that reports 0 after a positive value
                    // is treated as stalled: the old value is kept and the stall start is recorded
                    // only once.
                    if (Build.VERSION.SDK_INT <= 29) {
                        if (currentHeadPos == 0L && lastPlaybackHeadPosition > 0L && state == AudioTrack.PLAYSTATE_PLAYING) {
                            if (stallStartTime == -9223372036854775807L) {
                                stallStartTime = nowMs;
                            }
                            // Keep using lastPlaybackHeadPosition while
                            // position is stalled at zero.
                            currentHeadPos = lastPlaybackHeadPosition;
                        } else {
                            stallStartTime = -9223372036854775807L;
                        }
                    }

                    long prevPos = lastPlaybackHeadPosition;
                    // A smaller reading than before means the 32-bit counter wrapped. Example:
                    // previous 0xFFFFFF00, new 0x100 raises playbackHeadWrapCount to 1, so the
                    // result is 0x100 + 2^32 = 4294967552.
                    if (prevPos > currentHeadPos) {
                        if (isWaitingForWrap) {
                            wrapOffset += prevPos;
                            isWaitingForWrap = false;
                        } else {
                            playbackHeadWrapCount++;
                        }
                    }

                    lastPlaybackHeadPosition = currentHeadPos;
                    lastPositionPollTime = nowMs;
                }
            }

            position = (lastPlaybackHeadPosition + wrapOffset) + (playbackHeadWrapCount << 32);
        }
        return position;
    }

    public final long getPositionUsForTime(long nowUs) {
        int mode = this.timeMode;
        long framePos;
        if (mode == 0) {
            if (stopTimeUs != -9223372036854775807L) {
                long nowPos = getEstimatedPositionUs();
                framePos = media.MediaUtil.framesToUs(this.sampleRate, nowPos);
            } else {
                long nowPos = getPlaybackPositionUs();
                framePos = media.MediaUtil.framesToUs(this.sampleRate, nowPos);
            }
        } else {
            long capturedPos = nowUs + startOffset;
            framePos = media.MediaUtil.mediaDurationForPlayout(capturedPos, playbackSpeed);
        }

        // Subtracting delayOffsetUs can go below zero early in playback, so the result is floored
        // at 0; after a stop it is also capped at maxPositionUs converted to microseconds.
        long offsetUs = Math.max(0L, framePos - delayOffsetUs);
        if (stopTimeUs != -9223372036854775807L) {
            long maxUs = media.MediaUtil.framesToUs(this.sampleRate, maxPositionUs);
            offsetUs = Math.min(maxUs, offsetUs);
        }

        return offsetUs;
    }

    /**
     * Paused tracks report stoppedPositionUs unchanged. Otherwise the microseconds since
     * stopTimeUs are adjusted for playbackSpeed, converted to frames using sampleRate and
     * 1,000,000 with rounding up, and added to stoppedPositionUs.
     */
    public final long getEstimatedPositionUs() {
        long elapsedSinceStop;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            return stoppedPositionUs;
        } else {
            media.Clock d2 = clock;
            d2.getClass();
            long elapsedNowUs = media.MediaUtil.msToUs(SystemClock.elapsedRealtime());
            long elapsedSinceStartUs = elapsedNowUs - stopTimeUs;

            long elapsedSinceStartAdjustedUs = media.MediaUtil.mediaDurationForPlayout(elapsedSinceStartUs, playbackSpeed);
            elapsedSinceStop = media.MediaUtil.scaleValue(
                    elapsedSinceStartAdjustedUs,
                    sampleRate,
                    1000000L,
                    RoundingMode.UP
            );
        }

        return stoppedPositionUs + elapsedSinceStop;
    }

    /**
     * Once nowPositionUs reaches pendingEventUs, the overshoot is converted to playout time at
     * playbackSpeed and subtracted from the wall clock in milliseconds, estimating when the
     * pending position actually played.
     */
    public final void maybeReportDelay(long nowPositionUs) {
        if (pendingEventUs != -9223372036854775807L && nowPositionUs >= pendingEventUs) {
            long delayUs = nowPositionUs - pendingEventUs;
            long adjustedDelayUs = media.MediaUtil.playoutDurationForMedia(delayUs, playbackSpeed);

            media.Clock d2 = clock;
            d2.getClass();
            long currentTimeMs = System.currentTimeMillis();
            long positionMs = currentTimeMs - media.MediaUtil.usToMs(adjustedDelayUs);

            // Cleared before dispatching, so each pending position fires exactly one event.
            pendingEventUs = -9223372036854775807L;
            ((AudioOutput) owner.b).eventDispatcher.dispatch(-1, new events.TimestampEvent(positionMs));
        }
    }
}
