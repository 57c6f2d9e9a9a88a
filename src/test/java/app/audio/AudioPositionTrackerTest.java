/*
 * Robolectric tests pin down how AudioPositionTracker turns an AudioTrack's playback head into
 * positions: throttled head reads, 32-bit wrap handling, estimates after a stop, other time modes
 * and a one-shot delay report. Each test builds a 48 kHz, 16-bit stereo track with a 17 640-byte
 * buffer. play writes whole frames and advance moves the shadow clock. Events sent through
 * AudioOutput are collected in the events list.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import events.TimestampEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Robolectric's AudioTrack counts every written frame as played. */
@RunWith(RobolectricTestRunner.class)
public class AudioPositionTrackerTest {
    static final int RATE = 48_000;
    /**
     * Bytes per frame: two bytes per 16-bit sample times two channels.
     */
    static final int FRAME = 4;

    final List<Object> events = new ArrayList<>();
    AudioTrack track;
    AudioPositionTracker tracker;

    @Before
    public void setUp() {
        track = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(17_640).build();
        AudioOutput output = new AudioOutput((type, event) -> events.add(event));
        tracker = new AudioPositionTracker(new androidx.appcompat.view.menu.q_2(output), new media.Clock() { }, track,
                AudioFormat.ENCODING_PCM_16BIT, FRAME, 17_640);
        track.play();
    }

    void play(int frames) {
        track.write(new byte[frames * FRAME], 0, frames * FRAME);
    }

    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void positionFollowsTheHeadAtMostEveryFiveMs() {
        // 17 640 bytes / 4 per frame = 4 410 frames, and 4 410 / 48 000 s = 91 875 microseconds.
        assertEquals(91_875, tracker.bufferDurationUs);
        play(480);
        assertEquals(480, tracker.getPlaybackPositionUs());
        play(480);
        // A second read within five milliseconds keeps the earlier value; once the clock has moved
        // 5 ms, the new head shows.
        assertEquals(480, tracker.getPlaybackPositionUs());
        advance(5);
        assertEquals(960, tracker.getPlaybackPositionUs());
        // 960 frames at 48 kHz last 20 ms, which is 20 000 microseconds.
        assertEquals(20_000, tracker.getPositionUsForTime(0));
    }

    @Test
    public void backwardStepsCountAWrapOrFoldThePendingOffset() {
        play(100);
        // A last head above the current one reads as a backward step, so one 2^32 wrap is added to
        // the 100 frames played.
        tracker.lastPlaybackHeadPosition = 0xFFFF_FFF0L;
        assertEquals(100 + (1L << 32), tracker.getPlaybackPositionUs());
        advance(5);
        tracker.isWaitingForWrap = true;
        tracker.lastPlaybackHeadPosition = 5_000;
        // While a wrap is awaited, the backward step from 5 000 to 100 folds the 5 000 into the
        // offset instead: the wrap count stays 1 and the flag clears.
        assertEquals(100 + 5_000 + (1L << 32), tracker.getPlaybackPositionUs());
        assertEquals(1, tracker.playbackHeadWrapCount);
        assertEquals(false, tracker.isWaitingForWrap);
    }

    @Test
    public void afterAStopThePositionIsEstimatedAndCapped() {
        tracker.stopTimeUs = SystemClock.elapsedRealtime() * 1000;
        tracker.stoppedPositionUs = 1_000;
        tracker.maxPositionUs = 1_600;
        advance(10);
        // 10 ms at 48 kHz is 480 frames, so 1 000 + 480; at speed 1.5 the same 10 ms adds 720,
        // giving 1 720.
        assertEquals(1_480, tracker.getEstimatedPositionUs());
        tracker.playbackSpeed = 1.5f;
        assertEquals(1_720, tracker.getEstimatedPositionUs());
        // The played position is capped at maxPositionUs, and 1 600 frames at 48 kHz come to 33
        // 333 microseconds.
        assertEquals(1_600, tracker.getPlaybackPositionUs());
        assertEquals(33_333, tracker.getPositionUsForTime(0));
        track.pause();
        // Once the track is paused, the estimate stays at the stopped position.
        assertEquals(1_000, tracker.getEstimatedPositionUs());
    }

    @Test
    public void otherTimeModesScaleBySpeedAndNeverGoNegative() {
        tracker.timeMode = 1;
        tracker.startOffset = 1_000;
        tracker.playbackSpeed = 2f;
        // 22 000 matches (10 000 + 1 000) × 2. With a 30 000 delay offset, the result would drop
        // below zero, and the answer is held at 0.
        assertEquals(22_000, tracker.getPositionUsForTime(10_000));
        tracker.delayOffsetUs = 30_000;
        assertEquals(0, tracker.getPositionUsForTime(10_000));
        tracker.delayOffsetUs = 0;
        tracker.stopTimeUs = SystemClock.elapsedRealtime() * 1000;
        tracker.maxPositionUs = 480;
        assertEquals(10_000, tracker.getPositionUsForTime(10_000));
    }

    @Test
    public void aPendingTimeIsReportedOnce() {
        tracker.pendingEventUs = 10_000;
        tracker.maybeReportDelay(9_999);
        assertTrue(events.isEmpty());
        long before = System.currentTimeMillis();
        tracker.maybeReportDelay(15_000);
        long after = System.currentTimeMillis();
        tracker.maybeReportDelay(20_000);
        assertEquals(1, events.size());
        long positionMs = ((TimestampEvent) events.get(0)).positionMs;
        // 15 000 − 10 000 = 5 000 microseconds, so the event's time is the wall clock 5 ms back,
        // bounded by the readings taken around the call.
        assertTrue(positionMs >= before - 5 && positionMs <= after - 5);
        // The pending time is reset when it is reported, which is why the call with 20 000 added
        // no second event.
        assertEquals(-9223372036854775807L, tracker.pendingEventUs);
    }
}
